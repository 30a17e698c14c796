/*
 * Password | One-Time Passcode: the password, then a challenge for the passcode of the user's OATH
 * device.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.AuthFlowBase;

import java.util.function.Predicate;

public class PasswordTotpAuthFlow extends AuthFlowBase {

    public PasswordTotpAuthFlow(String name) {
        super(name);
    }

    @Override
    protected Predicate<? super FactorInfo> addFactorsFilter() {
        return factorInfo -> "oath".equals(factorInfo.getType());
    }
}
