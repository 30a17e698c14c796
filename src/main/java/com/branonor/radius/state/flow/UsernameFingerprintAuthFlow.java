/*
 * Username | Fingerprint: no password; an out-of-band fingerprint check on the user's device.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.state.AuthFlowBase;

import java.util.function.Predicate;

public class UsernameFingerprintAuthFlow extends AuthFlowBase {

    public UsernameFingerprintAuthFlow(String name) {
        super(name);
    }

    @Override
    protected boolean isPasswordRequired() {
        // An empty password is not challenged for. The base user/password check returns this flow
        // without calling the identity provider.
        return false;
    }

    @Override
    protected Predicate<? super FactorInfo> addFactorsFilter() {
        // If the user has no fingerprint factor, onPasswordStateFinish finds no types and fails
        // with NO_SECOND_FACTOR.
        return factorInfo -> "fingerprint".equals(factorInfo.getType());
    }
}
