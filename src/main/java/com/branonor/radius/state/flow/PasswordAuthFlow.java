/*
 * Password-only flow: it validates user and password through the base step, except when the server
 * runs as a proxy. It then marks the session succeeded and hands over to a finish flow. For
 * unknown vendors it returns a SyncProxyForwardResponseHandler, and it overrides the base NPS
 * check with an empty method.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.SyncProxyForwardResponseHandler;
import com.branonor.radius.state.AuthFlowBase;

public class PasswordAuthFlow extends AuthFlowBase {

    public PasswordAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        AuthenticationFlow nextAuthenticationFlow = this;
        // In proxy mode the local check is skipped and this flow stays current, so the branch
        // below then depends only on currentFlowIsStillValid(this).
        if (!ServerConfig.getInstance().isProxy()) {
            nextAuthenticationFlow = super.onPasswordStateValidateUserAndPassword(session, proc);
        }

        if (currentFlowIsStillValid(nextAuthenticationFlow)) {
            RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);
            // After the success step, the session's flow is switched to TOTP and its IP attribute
            // cleared, and only then is the finish flow returned.
            session.setAuthFlow(AuthFlow.TOTP);
            session.setIpRadiusAttribute(null);
            nextAuthenticationFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }
        return nextAuthenticationFlow;
    }

    @Override
    public void authenticateAgainstNPSServerBeforeSendAccessAccept(RadiusSession session) throws Exception {
    }

    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor() {
        return new SyncProxyForwardResponseHandler();
    }
}
