/*
 * Username | Face Recognition: no password; an out-of-band face check on the user's device.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;

import java.util.function.Predicate;

public class UsernameFaceRecognitionAuthFlow extends UsernameFingerprintAuthFlow {

    public UsernameFaceRecognitionAuthFlow(String name) {
        super(name);
    }

    @Override
    protected Predicate<? super FactorInfo> addFactorsFilter() {
        return factorInfo -> "face".equals(factorInfo.getType());
    }
}
