/*
 * Chooses the text for a PEAP import error by the exception's cause. A cause of exactly
 * UnrecoverableKeyException selects the invalid-password page, and a missing or any other cause
 * selects the invalid-certificate page. The chosen page's entries are copied into this object's
 * own map, and asMap returns that map instead of the base map, which stays empty.
 */
package com.branonor.radius.admin.web;

import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImportPEAPConfigurationErrorPage extends ErrorPage {
    private static final Map<Class, Class<? extends ErrorPage>> CAUSE_TITLES_MAPPING;
    private Map<String, String> propertiesMap = new HashMap<>();

    static {
        Map<Class, Class<? extends ErrorPage>> map = new HashMap<>();
        map.put(UnrecoverableKeyException.class, ImportPEAPInvalidPasswordErrorPage.class);
        CAUSE_TITLES_MAPPING = Collections.unmodifiableMap(map);
    }

    public ImportPEAPConfigurationErrorPage(Exception ex) {
        super(ex);
        if (ex.getCause() == null) {
            propertiesMap.putAll(new ImportPEAPInvalidCertificateErrorPage(ex).asMap());
        } else {
            propertiesMap.putAll(
                getErrorPageInstanceOrDefault(
                    ex,
                    CAUSE_TITLES_MAPPING.getOrDefault(
                        ex.getCause().getClass(),
                        ImportPEAPInvalidCertificateErrorPage.class
                    )
                ).asMap()
            );
        }
    }

    @Override
    public Map<String, String> asMap() {
        return propertiesMap;
    }

    /**
     * Creates the page through its Exception constructor; any reflection failure yields the
     * invalid-certificate page instead.
     */
    private ErrorPage getErrorPageInstanceOrDefault(Exception exception, Class<? extends ErrorPage> errorPageClass) {
        try {
            return errorPageClass.getConstructor(Exception.class).newInstance(exception);
        } catch (Exception exceptionLocal) {
            return new ImportPEAPInvalidCertificateErrorPage(exception);
        }
    }
}
