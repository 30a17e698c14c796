/*
 * PIN-plus-OTP flow. The password step reuses the base second-factor step, with factors filtered
 * to type "oath", and then splits the RADIUS password into a leading PIN of configured length and
 * a trailing OTP. A valid PIN replaces the RADIUS password with the OTP and applies the
 * TOTP-device requirement from the 2FA screen strategy before finishing. Any other case fails with
 * a fixed User/PIN+OTP message. The class's own second-factor and conditional-access steps just
 * return this.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.core.OATHConfiguration;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.state.AuthFlowBase;

import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;

public class PinOtpAuthFlow extends AuthFlowBase {

    public PinOtpAuthFlow(String name) {
        super(name);
    }

    @Override
    public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception {
        String user = session.getUser();
        UDPRadiusProcessor udpproc = (UDPRadiusProcessor) proc;

        int pinLength = ServerConfig.getInstance().getPinLength();
        // Calls the base second-factor step directly, because this class's own override of that
        // step does nothing.
        AuthenticationFlow nextFlow = super.onPasswordStateGetAndValidateSecondFactors(session, proc);
        if(!currentFlowIsStillValid(nextFlow)){
            return nextFlow;
        }

        // Needs OATH factors and a non-blank password of at least pinLength characters. With
        // pinLength 4, "1234567890" gives PIN "1234" and OTP "567890", while "123" fails. A
        // password of exactly pinLength characters leaves an empty OTP.
        if (!session.getOathFactors().isEmpty() && !StringUtils.isBlank(udpproc.getRadiusPassword())
                && udpproc.getRadiusPassword().length() >= pinLength) {
            // The RADIUS password carries the PIN followed by the OTP
            String pin = udpproc.getRadiusPassword().substring(0, pinLength);
            String otp = udpproc.getRadiusPassword().substring(pinLength);

            session.setSelectedFactorType("other");

            // Only after the PIN check passes does the processor's RADIUS password become the OTP
            // part alone.
            if (session.getApiAccess().validateUserPin(user, pin)) {
                udpproc.setRadiusPassword(otp);
                OATHConfiguration.createFromServerConfig().getValidationFor2FScreenStrategy().requireTOTPDeviceIfApply(session, proc, session.getSecondFactorsChallenge());
                return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
            } else {
                return failedFlow();
            }
        } else {
            return failedFlow();
        }
    }

    /**
     * Overridden to do nothing and keep this flow current.
     */
    @Override
    protected AuthenticationFlow onPasswordStateGrantAccessIfCAAllowApply(RadiusSession session, Object proc, FactorsResponse factorsResponse) throws Exception {
        return this;
    }

    @Override
    public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception {
        return this;
    }

    @Override
    protected Predicate<? super FactorInfo> addFactorsFilter() {
        // Keeps factors whose type equals "oath". A null type is rejected without error because
        // the literal is the receiver of equals.
        return factorInfo -> "oath".equals(factorInfo.getType());
    }

    private AuthenticationFlow failedFlow() {
        return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage("Failed to validate User/PIN+OTP", "User/PIN+OTP verification");
    }

    @Override
    public AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) throws Exception {
        // Any base TOTP failure is swapped for this class's own failed flow, so the reject carries
        // the User/PIN+OTP stage and message.
        AuthenticationFlow nextAuthFlow = super.onTOTPStateValidate(session, ctx);
        if (!currentFlowIsStillValid(nextAuthFlow)) {
            return failedFlow();
        }
        return this;
    }
}
