/*
 * Yubico OTP only: the request's password is the Yubico OTP, validated in the TOTP state.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

public class YubicoOtpAuthFlow extends AuthFlowBase {

    public YubicoOtpAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        // The request's password is not checked as a password here; validatePasscode from
        // AuthFlowBase handles it.
        return validatePasscode(session, proc);
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) throws Exception {
        currentStage = new PasswordStateStage("", "Yubico OTP verification");
        try {
            session.getApiAccess().validateUserYubicoOTPToken(session.getUser(), password(ctx));
            return this;
        } catch (Exception e) {
            return failed(e.getMessage());
        }
    }
}
