/*
 * Username | Second Factor: no password; the user picks one of the second factors.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.state.AuthFlowBase;

public class UsernameSecondFactorAuthFlow extends AuthFlowBase {

    public UsernameSecondFactorAuthFlow(String name) {
        super(name);
    }

    @Override
    protected boolean isPasswordRequired() {
        return false;
    }
}
