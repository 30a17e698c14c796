/*
 * Username | Second Factor | Password: the second factor first, then a challenge for the password
 * checked by the password-only flow.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.state.AuthFlowBase;

public class UsernameSecondFactorPasswordAuthFlow extends AuthFlowBase {

    public UsernameSecondFactorPasswordAuthFlow(String name) {
        super(name);
    }

    @Override
    protected boolean isPasswordRequired() {
        return false;
    }

    @Override
    public void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception {
        session.setPendingAuthFlow(AuthFlow.PASSWORD);
        super.onPasswordStateFinish(session, proc);
    }
}
