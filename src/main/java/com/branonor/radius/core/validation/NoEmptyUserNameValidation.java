/*
 * Rejects a container whose user name is null, empty or whitespace-only by throwing
 * IllegalArgumentException; StringUtils.isBlank covers all three cases.
 */
package com.branonor.radius.core.validation;

import com.branonor.radius.core.RadiusLibFacade;

import org.apache.commons.lang3.StringUtils;

public class NoEmptyUserNameValidation implements AttributeValidation{

    @Override
    public void validate(RadiusLibFacade.AttributesContainer attributesContainer) {
        if (StringUtils.isBlank(attributesContainer.getUserName())) {
            throw new IllegalArgumentException("The username must be supplied in access request.");
        }        
    }

}
