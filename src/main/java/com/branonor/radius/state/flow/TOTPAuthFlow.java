/*
 * One-Time Passcode only: the request's password is the passcode.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

public class TOTPAuthFlow extends AuthFlowBase {

    public TOTPAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        // Checks the request's password as the passcode, and no password check happens.
        return validatePasscode(session, proc);
    }
}
