/*
 * Base for error pages that keep a title, subtitle and message in a string map, which subclass
 * constructors fill and asMap hands to the view model.
 */
package com.branonor.radius.admin.web;

import java.util.HashMap;
import java.util.Map;

public abstract class ErrorPage {
    private static final String TITLE = "title";
    private static final String SUBTITLE = "subtitle";
    private static final String MESSAGE = "message";
    private Map<String, String> properties;

    /**
     * The exception is not read here; only subclasses use it.
     */
    public ErrorPage(Exception ex) {
        properties = new HashMap<>();
    }

    protected void addTitle(String title) {
        properties.put(TITLE, title);
    }

    protected void addSubTitle(String subTitle) {
        properties.put(SUBTITLE, subTitle);
    }

    protected void addMessage(String message) {
        properties.put(MESSAGE,message);
    }

    /**
     * Returns the live map itself, not a copy.
     */
    public Map<String, String> asMap() {
        return properties;
    }
}
