/*
 * Terminal flow used once a step has already produced its outcome. Every step returns this same
 * instance, and every finish, biometric and NPS callback is empty, so this flow sends no response
 * of its own. AuthFlowBase subclasses switch to it after acting on the session themselves, as
 * PasswordAuthFlow, PasswordPushAcceptAuthFlow and PinOtpAuthFlow do.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.NullRadiusResponseHandler;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

public class FinishAuthFlow implements AuthenticationFlow {

    @Override
    public AuthenticationFlow onPasswordStateValidateProtocol(RadiusSession session) {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserManagement(RadiusSession session, Object proc) {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(RadiusSession session, Object proc) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStatePerformQueryAdaptive(RadiusSession session, Object radiusProcessor) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception {
        return this;
    }

    /**
     * Left empty. In the shown flows, the step that returns a finish flow has already acted on the
     * session, for example through AuthStep.SUCCEEDED.toNextState in PasswordAuthFlow.
     */
    @Override
    public void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception {

    }

    @Override
    public void onSelectBiometricStateSuccess(RadiusSession session, Object ctx) throws Exception {

    }

    @Override
    public void onSelectBiometricStateFailed(RadiusSession session, Object ctx) throws Exception {

    }

    @Override
    public void authenticateAgainstNPSServerBeforeSendAccessAccept(RadiusSession session) throws Exception {

    }

    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor() {
        // Like the failed flow, it answers with a NullRadiusResponseHandler.
        return new NullRadiusResponseHandler();
    }

    @Override
    public RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception {
        return radiusSession;
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) throws Exception {
        return this;
    }

    /**
     * Also a no-op, so a TOTP step that ends in this flow sends nothing further from it.
     */
    @Override
    public void onTOTPStateFinish(RadiusSession session, Object ctx) throws Exception {

    }
}
