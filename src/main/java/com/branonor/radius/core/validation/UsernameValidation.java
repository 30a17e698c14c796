/*
 * Checks that a user name holds only letters, digits, underscore, dot and hyphen, ignoring one @
 * separator; otherwise it throws IllegalArgumentException.
 */
package com.branonor.radius.core.validation;

import java.util.regex.Pattern;

public class UsernameValidation {
    
    private static Pattern USERNAME_PATTERN = Pattern.compile("^[a-zA-Z_0-9-.]*$");
    private static String USERID_DOMAIN_SEPARATOR = "@";
    
    public void validate(final String username){
        String userId = username;
        
        if (!userId.startsWith(USERID_DOMAIN_SEPARATOR)){
            userId = userId.replaceFirst(USERID_DOMAIN_SEPARATOR, "");
        }        
        if (!USERNAME_PATTERN.matcher(userId).matches()) {
            throw new IllegalArgumentException("Invalid character found in the username.");
        }
    }
}
