/*
 * Builds the model for the "error" view from the request URL, a UTC timestamp, and the title,
 * subtitle and message of an ErrorPage chosen by request path. Paths found in the fixed mapping
 * get their own page class. Every other path, and any failure while creating the page by
 * reflection, falls back to UnknownErrorOccurredErrorPage.
 */
package com.branonor.radius.admin.web;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.servlet.ModelAndView;

public class ErrorModelViewFactory {
    /**
     * DateTimeFormatter is thread-safe, so this shared instance serves every request; it formats
     * in UTC.
     */
    private static final DateTimeFormatter errorDateFormat = DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final String URL = "url";
    private static final String TIMESTAMP = "timestamp";

    /**
     * Keys are compared exactly against getRequestURI, so a context path prefix or a trailing
     * slash makes a path miss and use the unknown-error page.
     */
    private static final Map<String, Class<? extends ErrorPage>> URL_ERRORPAGE_MAPPING;
    static {
        Map<String, Class<? extends ErrorPage>> map = new HashMap<>();
        map.put("/exportServerConfig", ConfigurationErrorPage.class);
        map.put("/importServerConfig", ImportConfigurationErrorPage.class);
        map.put("/peapConfig" , ImportPEAPConfigurationErrorPage.class);
        URL_ERRORPAGE_MAPPING = Collections.unmodifiableMap(map);
    }

    public ModelAndView create(HttpServletRequest request, Exception ex) {
        ModelAndView modelAndView = new ModelAndView("error");
        modelAndView.addObject(URL, request.getRequestURL());
        modelAndView.addObject(TIMESTAMP, errorDateFormat.format(Instant.now()) + " UTC");
        // The page's entries are added last, so a page key named url or timestamp would overwrite
        // the two values set above.
        modelAndView.addAllObjects(this.getErrorPageFromRequestURL(request, ex).asMap());
        return modelAndView;
    }

    private ErrorPage getErrorPageFromRequestURL(HttpServletRequest request, Exception ex) {
        try {
            return URL_ERRORPAGE_MAPPING
                    .getOrDefault(request.getRequestURI(), UnknownErrorOccurredErrorPage.class)
                    .getConstructor(Exception.class)
                    .newInstance(ex);
        } catch (Exception exlocal) {
            return new UnknownErrorOccurredErrorPage(ex);
        }
    }
}
