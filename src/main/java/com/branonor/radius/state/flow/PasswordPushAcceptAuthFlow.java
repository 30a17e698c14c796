/*
 * Password followed by push-to-accept. After the password step (skipped in proxy mode), an
 * adaptive result can end the flow early as succeeded. Otherwise the second-factor step reads the
 * user's push_accept factors. None gives a failed flow, exactly one triggers an out-of-band push
 * that finishes as succeeded or aborted, and several send the session to device selection. The NPS
 * check before Access-Accept runs only when the selected type had more than one factor and
 * session.notApplyUseLastSecondFactor() is true.
 */
package com.branonor.radius.state.flow;

import com.google.common.collect.Lists;
import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.state.AuthFlowBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;

public class PasswordPushAcceptAuthFlow extends AuthFlowBase {
    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordPushAcceptAuthFlow.class);

    public PasswordPushAcceptAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        AuthenticationFlow nextAuthenticationFlow = this;
        if (!ServerConfig.getInstance().isProxy()) {
            nextAuthenticationFlow = super.onPasswordStateValidateUserAndPassword(session, proc);
        }

        // queryAdaptive is inherited from AuthFlowBase. When isSkipTwoFactorsOrAuthenticated is
        // true, the push step is bypassed by succeeding and finishing here.
        if (currentFlowIsStillValid(nextAuthenticationFlow) && queryAdaptive.isSkipTwoFactorsOrAuthenticated()) {
            LOGGER.info("Adaptive Auth results in skipping second factor for user " + session.getUser());
            RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);
            nextAuthenticationFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
        }
        return nextAuthenticationFlow;
    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception {
        // The base step runs first; the push factors are examined only if it keeps this flow
        // current.
        AuthenticationFlow nextAuthenticationFlow = super.onPasswordStateGetAndValidateSecondFactors(session, proc);

        if (currentFlowIsStillValid(nextAuthenticationFlow)) {
            List<FactorInfo> p2as = session.getSecondFactorsChallenge().authTypes().get("push_accept");
            // A missing push_accept key or an empty list fails with PUSH_ERROR_REALM as the
            // message and the current stage label.
            if (p2as == null || p2as.size() == 0) {
                return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage(RadiusState.PUSH_ERROR_REALM, currentStage.printStage());
            } else {
                // Recorded so that authenticateAgainstNPSServerBeforeSendAccessAccept later reads
                // the push_accept list.
                session.setSelectedFactorType("push_accept");
                if (p2as.size() == 1) {
                    try {
                        // The session's auth step is checked right after the push call. If it
                        // reads SELECT_TYPE, the push is treated as expired: the factor-list
                        // challenge is sent again and this flow stays current.
                        session.getApiAccess().performOutOfBandAuth(session.getUser(), p2as.get(0).getId(), session.getIp());
                        if (RadiusSession.AuthStep.SELECT_TYPE.equals(session.getAuthStep())) {
                            LOGGER.info("Returning to select factor list as Push-To-Accept request expired.");
                            session.getRadiusResponseHandler().sendChallengeRadiusResponse(session.getSecondFactorsChallenge().printChallengeMessage(), session);
                            return this;
                        }

                        session.setAuthStep(RadiusSession.AuthStep.SUCCEEDED);
                    } catch (IdPAPIException exc) {
                        session.setAuthStep(RadiusSession.AuthStep.ABORTED);
                    }
                    session.getAuthStep().toNextState(session, proc);
                    return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
                } else {
                    // Several push devices: let the user pick one
                    session.setAuthTypes(session.getSecondFactorsChallenge().authTypes());
                    // With two or more push devices, the whole auth-type map is stored and the
                    // session moves to SELECT_P2A. For example, 2 push_accept entries take this
                    // branch.
                    RadiusSession.AuthStep.SELECT_P2A.toNextState(session, proc);
                    nextAuthenticationFlow = AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
                }
            }
        }
        return nextAuthenticationFlow;
    }

    @Override
    public void authenticateAgainstNPSServerBeforeSendAccessAccept(RadiusSession session) throws Exception {
        MultiValueMap<String, FactorInfo> typeMap = session.getAuthTypes();
        // A null type map yields an empty list, so its size is 0 and the base NPS check is
        // skipped.
        List<FactorInfo> factors = typeMap != null ? typeMap.get(session.getSelectedFactorType()) : Lists.newArrayList();
        // Only selections among several factors (size > 1) reach the base check; a single push
        // device skips it.
        if (factors.size() > 1 && session.notApplyUseLastSecondFactor()) {
            super.authenticateAgainstNPSServerBeforeSendAccessAccept(session);
        }
    }

    @Override
    public RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception {
        // Keeps the session without restarting it.
        return radiusSession;
    }
}
