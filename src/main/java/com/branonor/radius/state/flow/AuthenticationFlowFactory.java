/*
 * Builds AuthenticationFlow objects from an AuthFlow value through one shared instance that maps
 * each AuthFlow to a creator lambda. Each create call returns a fresh flow named after its
 * AuthFlow, and values without an entry get an AuthFlowBase named "Empty". It also builds the
 * terminal flows: a failed flow carrying a message and stage (and optionally a token) wrapped in a
 * PasswordStateStage, and a finish flow.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.AuthFlow;
import com.branonor.radius.state.AuthFlowBase;

import java.util.HashMap;
import java.util.Map;

public class AuthenticationFlowFactory {

    /**
     * A zero-argument creator, so each lookup builds a new flow object instead of handing back one
     * shared instance.
     */
    private interface AuthenticationFlowCreator {
        AuthenticationFlow create();
    }

    private Map<AuthFlow, AuthenticationFlowCreator> mapping = new HashMap<AuthFlow, AuthenticationFlowCreator>();
    /**
     * Built eagerly at class load. The map is filled only in the private constructor and is only
     * read afterwards.
     */
    private static AuthenticationFlowFactory flowFactory = new AuthenticationFlowFactory();

    private AuthenticationFlowFactory() {

        this.mapping.put(AuthFlow.SEC_FA, () -> new UsernameSecondFactorAuthFlow(AuthFlow.SEC_FA.name()));
        this.mapping.put(AuthFlow.SECFA_PASSWORD, () -> new UsernameSecondFactorPasswordAuthFlow(AuthFlow.SECFA_PASSWORD.name()));
        this.mapping.put(AuthFlow.TOTP, () -> new TOTPAuthFlow(AuthFlow.TOTP.name()));
        this.mapping.put(AuthFlow.TOTP_PASSWORD, () -> new TOTPPasswordAuthFlow(AuthFlow.TOTP_PASSWORD.name()));
        this.mapping.put(AuthFlow.TOTPPASSWORD, () -> new TOTPAndPasswordAuthFlow(AuthFlow.TOTPPASSWORD.name()));
        this.mapping.put(AuthFlow.PUSHACCEPT, () -> new PushAcceptAuthFlow(AuthFlow.PUSHACCEPT.name()));
        this.mapping.put(AuthFlow.PINTOTP, () -> new PinOtpAuthFlow(AuthFlow.PINTOTP.name()));
        this.mapping.put(AuthFlow.YUBICOOTP_ONLY, () -> new YubicoOtpAuthFlow(AuthFlow.YUBICOOTP_ONLY.name()));

        this.mapping.put(AuthFlow.PASSWORD_SEC, () -> new PasswordSecondFactorAuthFlow(AuthFlow.PASSWORD_SEC.name()));
        // PASSWORD_PUSH_SEC builds the same class as PASSWORD_SEC and also passes the PASSWORD_SEC
        // name, so the resulting flow carries that name.
        this.mapping.put(AuthFlow.PASSWORD_PUSH_SEC, () -> new PasswordSecondFactorAuthFlow(AuthFlow.PASSWORD_SEC.name()));
        this.mapping.put(AuthFlow.PASSWORD_PUSHACCEPT, () -> new PasswordPushAcceptAuthFlow(AuthFlow.PASSWORD_PUSHACCEPT.name()));
        this.mapping.put(AuthFlow.PASSWORD_TOTP, () -> new PasswordTotpAuthFlow(AuthFlow.PASSWORD_TOTP.name()));
        this.mapping.put(AuthFlow.PASSWORD, () -> new PasswordAuthFlow(AuthFlow.PASSWORD.name()));
        // PASSWORDTOTP reuses PasswordAuthFlow, but under its own name.
        this.mapping.put(AuthFlow.PASSWORDTOTP, () -> new PasswordAuthFlow(AuthFlow.PASSWORDTOTP.name()));
        this.mapping.put(AuthFlow.PASSWORD_YUBICOOTP, () -> new PasswordYubicoOtpAuthFlow(AuthFlow.PASSWORD_YUBICOOTP.name()));
        this.mapping.put(AuthFlow.USERNAME_FINGERPRINT, () -> new UsernameFingerprintAuthFlow(AuthFlow.USERNAME_FINGERPRINT.name()));
        this.mapping.put(AuthFlow.USERNAME_FACE_RECOGNITION, () -> new UsernameFaceRecognitionAuthFlow(AuthFlow.USERNAME_FACE_RECOGNITION.name()));

    }

    public static AuthenticationFlowFactory getInstance() {
        return flowFactory;
    }

    /**
     * AuthFlow.PASSWORD_PUSH_SEC is null, so its entry is stored under the null key and a null
     * authFlow gets a PasswordSecondFactorAuthFlow rather than the fallback.
     */
    public AuthenticationFlow create(AuthFlow authFlow) {
        // Unmapped flows fall back to a plain base flow
        return this.mapping.getOrDefault(authFlow, () -> new AuthFlowBase("Empty")).create();
    }

    /**
     * Runs the same lookup as create, but returns the narrower TOTP-state type for callers that
     * only drive those callbacks.
     */
    public AuthenticationFlowTOTPState createAuthFlowTOTPState(AuthFlow authFlow) {
        return create(authFlow);
    }

    public AuthenticationFlow createFailedAuthFlowWithMessageAndStage(String message, String stage) {
        return new FailedAuthFlow(new PasswordStateStage(message, stage));
    }

    public AuthenticationFlow createFinishAuthFlow() {
        return new FinishAuthFlow();
    }

    public AuthenticationFlow createFailedAuthFlowWithMessageStageAndToken(String message, String stage, String token) {
        return new FailedAuthFlow(new PasswordStateStage(message, stage, token));
    }

}
