/*
 * Applies the shared UsernameValidation character check to the user name read from the container.
 */
package com.branonor.radius.core.validation;

import com.branonor.radius.core.RadiusLibFacade;

public class NoForbiddenURLCharacterPresentInUserNameValidation implements AttributeValidation {

    private static UsernameValidation USERNAME_VALIDATION = new UsernameValidation();
    
    @Override
    public void validate(RadiusLibFacade.AttributesContainer attributesContainer) {
        // A null name becomes an empty string, which the pattern matches, so a missing name passes
        // this check.
        String username = attributesContainer.getUserName()==null?"":attributesContainer.getUserName();
        USERNAME_VALIDATION.validate(username);        
    }

}
