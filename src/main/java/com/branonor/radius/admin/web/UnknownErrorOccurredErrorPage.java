/*
 * Fallback error page with fixed texts, used whenever no specific page matches the path or a page
 * cannot be created.
 */
package com.branonor.radius.admin.web;

public class UnknownErrorOccurredErrorPage extends ErrorPage {
    public UnknownErrorOccurredErrorPage(Exception ex) {
        super(ex);
        addTitle("Unknown Error");
        addSubTitle("Unknown error occurred. Please review the server log and contact support.");
        addMessage("An Exception occurred.");
    }
}
