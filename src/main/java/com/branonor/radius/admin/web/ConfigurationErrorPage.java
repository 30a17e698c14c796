/*
 * Error page that shows a fixed configuration title and subtitle, with the exception's own message
 * as its text.
 */
package com.branonor.radius.admin.web;

public class ConfigurationErrorPage extends ErrorPage {
    public ConfigurationErrorPage(Exception ex) {
        super(ex);
        addTitle("Error at Configuration");
        addSubTitle("An error ocurred during the configuration process.");
        addMessage(ex.getMessage());
    }
}
