/*
 * Declares the callbacks a flow answers, grouped by the state named in each method. Each
 * password-state step returns the flow for the next step, so an implementation continues by
 * returning itself or diverts by returning another flow, such as a failed or finish flow. Since it
 * extends the TOTP-state callbacks, every flow also answers those.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

public interface AuthenticationFlow extends AuthenticationFlowTOTPState {

    /**
     * This is the only password-state step without a processor argument. The other steps get the
     * processor as an untyped Object, which implementations cast as they need.
     */
    AuthenticationFlow onPasswordStateValidateProtocol(RadiusSession session);

    AuthenticationFlow onPasswordStateValidateUserManagement(RadiusSession session, Object proc) throws Exception;

    AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(RadiusSession session, Object proc) throws Exception;

    AuthenticationFlow onPasswordStatePerformQueryAdaptive(RadiusSession session, Object proc) throws Exception;

    AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception;

    AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception;

    void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception;

    void onSelectBiometricStateSuccess(RadiusSession session, Object ctx) throws Exception;

    void onSelectBiometricStateFailed(RadiusSession session, Object ctx) throws Exception;

    void authenticateAgainstNPSServerBeforeSendAccessAccept(RadiusSession session) throws Exception;

    RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor();

    RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception;

}
