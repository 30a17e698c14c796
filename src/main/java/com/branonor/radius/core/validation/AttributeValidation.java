/*
 * Contract for one check over a request's attributes; an implementation signals failure by
 * throwing.
 */
package com.branonor.radius.core.validation;

import com.branonor.radius.core.RadiusLibFacade;

public interface AttributeValidation {
    public void validate(RadiusLibFacade.AttributesContainer attributesContainer);
}
