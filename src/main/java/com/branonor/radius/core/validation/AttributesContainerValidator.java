/*
 * Runs a fixed list of attribute checks in constructor order and stops at the first one that
 * throws.
 */
package com.branonor.radius.core.validation;

import com.google.common.collect.Lists;
import com.branonor.radius.core.RadiusLibFacade;

import java.util.List;

public class AttributesContainerValidator {

    private List<AttributeValidation> validations;

    public AttributesContainerValidator(AttributeValidation... attributesValidations) {
        // The varargs are copied into a list, so passing no validations makes validate a no-op.
        this.validations = Lists.newArrayList(attributesValidations);
    }

    public void validate(RadiusLibFacade.AttributesContainer attributesContainer) {

        validations.forEach((AttributeValidation validator) -> validator.validate(attributesContainer));
    }
}
