/*
 * Fixed-text error page chosen by ImportPEAPConfigurationErrorPage when the cause is an
 * UnrecoverableKeyException, reporting a wrong private key password.
 */
package com.branonor.radius.admin.web;

public class ImportPEAPInvalidPasswordErrorPage extends ErrorPage {
    public ImportPEAPInvalidPasswordErrorPage(Exception ex) {
        super(ex);
        addTitle("Invalid Password");
        addSubTitle("The Private Key Password is incorrect. For more information, please review the server log and contact support.");
        addMessage("Wrong PEAP password.");
    }
}
