/*
 * Password | Second Factor: the password, then the user picks one of the second factors.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.state.AuthFlowBase;

public class PasswordSecondFactorAuthFlow extends AuthFlowBase {

    public PasswordSecondFactorAuthFlow(String name) {
        super(name);
    }
}
