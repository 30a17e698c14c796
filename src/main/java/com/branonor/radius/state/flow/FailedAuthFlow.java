/*
 * Terminal flow for a rejected authentication. Every step returns this same instance, so once a
 * step has switched to it, later steps pass through unchanged. The password finish sends a RADIUS
 * reject built from the PasswordStateStage's stage and message, notifies the session of the wrong
 * authentication and logs the same text. The TOTP finish does all of that and then asks the stage
 * to log its OTP token. Biometric and NPS callbacks do nothing.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.NullRadiusResponseHandler;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailedAuthFlow implements AuthenticationFlow {
    private static final Logger LOGGER = LoggerFactory.getLogger(FailedAuthFlow.class);

    /**
     * Holds the stage label and message used in the reject and log text, plus the token when the
     * factory's token variant built it.
     */
    private PasswordStateStage passwordStateStage;

    public FailedAuthFlow(PasswordStateStage passwordStateStage) {
        this.passwordStateStage = passwordStateStage;
    }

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
     * The reject text is stage + " failed for user: " + user + ". " + message. For example, stage
     * "User/PIN+OTP verification", user u1 and message "Failed to validate User/PIN+OTP" give
     * "User/PIN+OTP verification failed for user: u1. Failed to validate User/PIN+OTP".
     */
    @Override
    public void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception {
        String stage = passwordStateStage.printStage();
        String message = passwordStateStage.printMessage();
        session.getRadiusResponseHandler().sendRejectRadiusResponse(stage + " failed for user: " + session.getUser() + ". " + message, session);
        // Runs only after the reject has been handed to the session's response handler; the log
        // line comes last.
        session.notifyAuthenticationWrong();
        LOGGER.info(stage + " failed for user: " + session.getUser() + ". " + message);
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

    /**
     * Hands back a NullRadiusResponseHandler rather than a proxy-forwarding handler.
     */
    @Override
    public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor() {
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
     * Sends the same reject as the password finish, then has the stage log its OTP token.
     */
    @Override
    public void onTOTPStateFinish(RadiusSession session, Object ctx) throws Exception {
        onPasswordStateFinish(session, ctx);
        passwordStateStage.logOTPToken();
    }
}
