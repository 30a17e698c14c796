/*
 * One-Time Passcode | Password: the request's password is the passcode; once it is valid, the
 * password is challenged for and checked by the password-only flow.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.state.AuthFlowBase;

public class TOTPPasswordAuthFlow extends AuthFlowBase {

    public TOTPPasswordAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        return validatePasscode(session, proc);
    }

    @Override
    public void onTOTPStateFinish(RadiusSession session, Object ctx) throws Exception {
        session.setAuthFlow(AuthFlow.PASSWORD);
        session.setAuthStep(RadiusSession.AuthStep.PASSWORD);
        session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
    }
}
