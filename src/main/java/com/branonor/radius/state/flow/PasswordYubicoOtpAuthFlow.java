/*
 * Password | Yubico OTP: the password, then a challenge for the Yubico OTP.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;

public class PasswordYubicoOtpAuthFlow extends YubicoOtpAuthFlow {

    public PasswordYubicoOtpAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        // Calls validateUserPassword directly, so the password is checked whatever
        // isPasswordRequired returns.
        return validateUserPassword(session, proc);
    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception {
        // Fetches no second factors, so no adaptive skip is applied here.
        return this;
    }

    @Override
    public void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception {
        // Skips factor selection. The next answer is handled in the TOTP state.
        challengeForPasscode(session, RadiusState.YUBICO_CHALLENGE);
    }
}
