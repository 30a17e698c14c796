/*
 * Fixed-text error page used for a PEAP private key file whenever the cause is not mapped to the
 * password page.
 */
package com.branonor.radius.admin.web;

public class ImportPEAPInvalidCertificateErrorPage extends ErrorPage {
    public ImportPEAPInvalidCertificateErrorPage(Exception ex) {
        super(ex);
        addTitle("Invalid Certificate Format");
        addSubTitle("The Private Key File is not valid. For more information, please review the server log and contact support.");
        addMessage("Error in PEAP certificate");
    }
}
