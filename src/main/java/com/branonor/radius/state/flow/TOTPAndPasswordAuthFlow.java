/*
 * One-Time Passcode/Password: one answer holding the 6-digit passcode followed by the password;
 * both must be valid.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.AuthFlowBase;

public class TOTPAndPasswordAuthFlow extends AuthFlowBase {

    public TOTPAndPasswordAuthFlow(String name) {
        super(name);
    }

    private static final int PASSCODE_LENGTH = 6;

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        UDPRadiusProcessor udpproc = (UDPRadiusProcessor) proc;
        String answer = udpproc.getRadiusPassword();
        // For example, "123456secret" splits into passcode "123456" and password "secret". An
        // answer of "123456" alone fails because it has no password part.
        if (answer.length() <= PASSCODE_LENGTH) {
            return failed("The answer must hold the passcode followed by the password");
        }
        // The password after the first six characters is checked first.
        udpproc.setRadiusPassword(answer.substring(PASSCODE_LENGTH));
        AuthenticationFlow next = validateUserPassword(session, proc);
        // If the password is wrong, the failed flow is returned and the passcode is never checked.
        if (!currentFlowIsStillValid(next)) {
            return next;
        }
        // Puts the first six characters back in the processor, so validatePasscode reads them as
        // the passcode.
        udpproc.setRadiusPassword(answer.substring(0, PASSCODE_LENGTH));
        return validatePasscode(session, proc);
    }
}
