/*
 * Error page for a failed configuration import. All three texts are fixed, so no detail from the
 * exception reaches the page.
 */
package com.branonor.radius.admin.web;

public class ImportConfigurationErrorPage extends ErrorPage {
    public ImportConfigurationErrorPage(Exception ex) {
        super(ex);
        addTitle("Invalid or Corrupt File");
        addSubTitle("There was an error reading the configuration file. Please check the file and try again.");
        addMessage("An Exception occurred.");
    }
}
