/*
 * The shared steps of every flow. Password state: the protocol must hand over a readable password,
 * an empty required password is challenged for, the adaptive query may deny or let the user skip
 * second factors, user and password are checked, the user's second factors (as filtered by the
 * flow) are fetched, and the finish lets the user pick a factor type and device. A picked factor
 * is a passcode challenge (TOTP state), an OTP delivered by the identity provider, a
 * Push-to-Accept request or a biometric check. A step that has answered returns a finish flow, a
 * step that fails returns a failed flow that rejects.
 */
package com.branonor.radius.state;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.api.ValidateUserPasswordRequest;
import com.branonor.radius.core.DefaultRadiusResponseHandler;
import com.branonor.radius.core.RadiusResponseHandler;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.RadiusState;
import com.branonor.radius.core.SessionManager;
import com.branonor.radius.core.UDPRadiusProcessor;
import com.branonor.radius.core.UDPRequestEntry;
import com.branonor.radius.server.protocols.BaseRadiusAuthenticationProtocol;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;
import com.branonor.radius.state.flow.PasswordStateStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;

public class AuthFlowBase implements AuthenticationFlow
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthFlowBase.class);
	private static final String CLIENT_TYPE = "radius";

	private final String name;
	/**
	 * Result of the identity provider's adaptive query; before the query it lets the flow go on.
	 */
	protected QueryAdaptive queryAdaptive = new QueryAdaptive(null);
	protected PasswordStateStage currentStage = new PasswordStateStage("", "User/Password verification");

	/**
	 * The adaptive query's answer: "deny" refuses access, "skip_twofactor" and "authenticated"
	 * let the user in without second factors, anything else goes on.
	 */
	public static class QueryAdaptive
	{
		private final String result;

		public QueryAdaptive(String result)
		{
			this.result = StringUtils.defaultString(result).toLowerCase();
		}

		public boolean isSkipTwoFactorsOrAuthenticated()
		{
			return "skip_twofactor".equals(result) || "authenticated".equals(result);
		}

		public boolean isDenied()
		{
			return "deny".equals(result);
		}
	}

	public AuthFlowBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	protected boolean currentFlowIsStillValid(AuthenticationFlow nextAuthenticationFlow)
	{
		return nextAuthenticationFlow == this;
	}

	/**
	 * Whether the request must carry a password (or passcode) for this flow.
	 */
	protected boolean isPasswordRequired()
	{
		return true;
	}

	protected Predicate<? super FactorInfo> addFactorsFilter()
	{
		return factorInfo -> true;
	}

	protected AuthenticationFlow failed(String message)
	{
		return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageAndStage(message, currentStage.printStage());
	}

	protected AuthenticationFlow finished()
	{
		return AuthenticationFlowFactory.getInstance().createFinishAuthFlow();
	}

	protected static String password(Object proc)
	{
		return ((UDPRadiusProcessor) proc).getRadiusPassword();
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateProtocol(RadiusSession session)
	{
		BaseRadiusAuthenticationProtocol protocol = session.getAuthenticationProtocol();
		if (protocol != null && !protocol.isSupported())
		{
			currentStage = new PasswordStateStage("", "Protocol validation");
			return failed("Authentication protocol " + protocol.printName() + " is not supported");
		}
		return this;
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateUserManagement(RadiusSession session, Object proc) throws Exception
	{
		int throttle = session.getApiAccess().getThrottle(session.getUser());
		if (throttle > 0)
		{
			LOGGER.info("User " + session.getUser() + " has " + throttle + " failed attempts");
		}
		return this;
	}

	@Override
	public AuthenticationFlow onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(RadiusSession session, Object proc) throws Exception
	{
		if (isPasswordRequired() && StringUtils.isBlank(password(proc)))
		{
			session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
			return finished();
		}
		return this;
	}

	@Override
	public AuthenticationFlow onPasswordStatePerformQueryAdaptive(RadiusSession session, Object proc) throws Exception
	{
		queryAdaptive = new QueryAdaptive(session.getApiAccess().queryAdaptiveAuth(session.getEndUserIp(), session.getUser()));
		if (queryAdaptive.isDenied())
		{
			currentStage = new PasswordStateStage("", "Adaptive authentication");
			return failed("Access denied by adaptive authentication");
		}
		return this;
	}

	@Override
	public AuthenticationFlow onPasswordStateValidateUserAndPassword(RadiusSession session, Object proc) throws Exception
	{
		return isPasswordRequired() ? validateUserPassword(session, proc) : this;
	}

	protected AuthenticationFlow validateUserPassword(RadiusSession session, Object proc)
	{
		currentStage = new PasswordStateStage("", "User/Password verification");
		try
		{
			session.getApiAccess().validateUserPassword(new ValidateUserPasswordRequest(session.getUser(), password(proc)));
			return this;
		} catch (Exception e)
		{
			return failed(e.getMessage());
		}
	}

	/**
	 * Runs the TOTP state on the session's flow with the request's password as the passcode.
	 */
	protected AuthenticationFlow validatePasscode(RadiusSession session, Object proc) throws Exception
	{
		RadiusSession.AuthStep.TOTP.toNextState(session, proc);
		return finished();
	}

	@Override
	public AuthenticationFlow onPasswordStateGetAndValidateSecondFactors(RadiusSession session, Object proc) throws Exception
	{
		currentStage = new PasswordStateStage("", "Second factor verification");
		FactorsResponse factors;
		try
		{
			factors = session.getApiAccess().getSecondFactors(session.getUser());
		} catch (Exception e)
		{
			return failed(e.getMessage());
		}
		List<FactorInfo> filtered = factors.getFactors().stream().filter(addFactorsFilter()).collect(Collectors.toList());
		FactorsResponse challenge = new FactorsResponse(factors.getStatus(), factors.getMessage(), factors.getUserId(), filtered,
		                                                factors.getSessionAffinityCookie());
		session.setSecondFactorsChallenge(challenge);
		session.setOathFactors(challenge.authTypes().getOrDefault("oath", Collections.emptyList()));
		return onPasswordStateGrantAccessIfCAAllowApply(session, proc, challenge);
	}

	/**
	 * Grants access without second factors when the adaptive query allows it.
	 */
	protected AuthenticationFlow onPasswordStateGrantAccessIfCAAllowApply(RadiusSession session, Object proc, FactorsResponse factorsResponse) throws Exception
	{
		if (queryAdaptive.isSkipTwoFactorsOrAuthenticated())
		{
			LOGGER.info("Adaptive Auth results in skipping second factor for user " + session.getUser());
			RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);
			return finished();
		}
		return this;
	}

	/**
	 * Lets the user pick one of the second factors: the last one used when the settings say so,
	 * the only type there is, or a type chosen in a challenge.
	 */
	@Override
	public void onPasswordStateFinish(RadiusSession session, Object proc) throws Exception
	{
		MultiValueMap<String, FactorInfo> types = session.getSecondFactorsChallenge().authTypes();
		if (types.isEmpty())
		{
			failed(RadiusState.NO_SECOND_FACTOR).onPasswordStateFinish(session, proc);
			return;
		}
		session.setAuthTypes(types);
		if (session.isUseLast2FA() && types.containsKey(session.getSelectedFactorType()))
		{
			onFactorTypeSelected(session, proc, session.getSelectedFactorType());
		} else if (types.size() == 1)
		{
			onFactorTypeSelected(session, proc, types.keySet().iterator().next());
		} else
		{
			session.setAuthStep(RadiusSession.AuthStep.SELECT_TYPE);
			session.getRadiusResponseHandler().sendChallengeRadiusResponse(session.getSecondFactorsChallenge().printChallengeMessage(), session);
		}
	}

	/**
	 * SELECT_TYPE: the answer is the number or the name of a type.
	 */
	public void onSelectTypeState(RadiusSession session, Object proc) throws Exception
	{
		List<String> types = new ArrayList<>(session.getAuthTypes().keySet());
		String type = choose(types, password(proc), types);
		if (type == null)
		{
			session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.INVALID_SELECTION + "\n"
				+ session.getSecondFactorsChallenge().printChallengeMessage(), session);
			return;
		}
		onFactorTypeSelected(session, proc, type);
	}

	/**
	 * SELECT_P2A, SELECT_DEVICE and SELECT_BIOMETRIC: entering the step challenges for one of the
	 * selected type's devices; in the step, the answer is the number of a device.
	 */
	public void onSelectDeviceState(RadiusSession session, Object proc, RadiusSession.AuthStep step) throws Exception
	{
		List<FactorInfo> devices = session.getAuthTypes().get(session.getSelectedFactorType());
		if (session.getAuthStep() != step)
		{
			session.setAuthStep(step);
			session.getRadiusResponseHandler().sendChallengeRadiusResponse(printDevices(devices), session);
			return;
		}
		FactorInfo device = choose(devices, password(proc), Collections.emptyList());
		if (device == null)
		{
			session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.INVALID_SELECTION + "\n" + printDevices(devices), session);
			return;
		}
		onFactorSelected(session, proc, device);
	}

	private static <T> T choose(List<T> options, String answer, List<T> byName)
	{
		String trimmed = StringUtils.trimToEmpty(answer);
		if (StringUtils.isNumeric(trimmed) && Integer.parseInt(trimmed) >= 1 && Integer.parseInt(trimmed) <= options.size())
		{
			return options.get(Integer.parseInt(trimmed) - 1);
		}
		return byName.contains(trimmed) ? options.get(byName.indexOf(trimmed)) : null;
	}

	private static String printDevices(List<FactorInfo> devices)
	{
		StringBuilder text = new StringBuilder(RadiusState.SELECT_DEVICE_CHALLENGE);
		for (int i = 0; i < devices.size(); i++)
		{
			text.append('\n').append(i + 1).append(". ").append(devices.get(i).getValue());
		}
		return text.toString();
	}

	/**
	 * One device (or any OATH device, as the identity provider checks the passcode against all
	 * of them) is used at once; several are offered for selection.
	 */
	protected void onFactorTypeSelected(RadiusSession session, Object proc, String type) throws Exception
	{
		session.setSelectedFactorType(type);
		List<FactorInfo> devices = session.getAuthTypes().get(type);
		if (devices.size() == 1 || "oath".equals(type))
		{
			onFactorSelected(session, proc, devices.get(0));
			return;
		}
		("push_accept".equals(type) ? RadiusSession.AuthStep.SELECT_P2A
			: isBiometric(type) ? RadiusSession.AuthStep.SELECT_BIOMETRIC : RadiusSession.AuthStep.SELECT_DEVICE).toNextState(session, proc);
	}

	private static boolean isBiometric(String type)
	{
		return "fingerprint".equals(type) || "face".equals(type);
	}

	protected void onFactorSelected(RadiusSession session, Object proc, FactorInfo factor) throws Exception
	{
		IAuthAPIAccess api = session.getApiAccess();
		String user = session.getUser();
		session.setLast2FAValue(factor.getValue());
		switch (factor.getType())
		{
			case "oath":
				challengeForPasscode(session, RadiusState.TOTP_CHALLENGE);
				return;
			case "push_accept":
				currentStage = new PasswordStateStage("", "Push-to-Accept verification");
				session.setAuthStep(RadiusSession.AuthStep.WAITING_ACCEPT);
				try
				{
					api.performOutOfBandAuth(user, factor.getId(), session.getEndUserIp());
				} catch (IdPAPIException e)
				{
					failed(e.getMessage()).onPasswordStateFinish(session, proc);
					return;
				}
				RadiusSession.AuthStep.SUCCEEDED.toNextState(session, proc);
				return;
			case "fingerprint":
			case "face":
				currentStage = new PasswordStateStage("", "Biometric verification");
				try
				{
					api.performOutOfBandBiometricAuth(factor.getType(), user, factor.getId(), session.getEndUserIp());
				} catch (Exception e)
				{
					LOGGER.info("Biometric check failed for user " + user + ": " + e.getMessage());
					onSelectBiometricStateFailed(session, proc);
					return;
				}
				onSelectBiometricStateSuccess(session, proc);
				return;
			case "sms":
				session.setOtpToken(api.sendSMS(user, factor.getId()));
				break;
			case "phone":
				session.setOtpToken(api.makePhoneCall(user, factor.getId()));
				break;
			case "email":
				session.setOtpToken(api.sendEmail(user, factor.getId()));
				break;
			case "push_otp":
				session.setOtpToken(api.sendPushOTP(user, factor.getId()));
				break;
			default:
				failed("Unsupported second factor " + factor.getType()).onPasswordStateFinish(session, proc);
				return;
		}
		challengeForPasscode(session, RadiusState.TOTP_CHALLENGE);
	}

	protected void challengeForPasscode(RadiusSession session, String challenge) throws Exception
	{
		session.setAuthStep(RadiusSession.AuthStep.TOTP);
		session.getRadiusResponseHandler().sendChallengeRadiusResponse(challenge, session);
	}

	/**
	 * Checks the passcode against the OTP the identity provider delivered, or else asks the
	 * identity provider to validate it as an OATH passcode.
	 */
	@Override
	public AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) throws Exception
	{
		currentStage = new PasswordStateStage("", "One-Time Passcode verification");
		String passcode = password(ctx);
		String token = session.getOtpToken();
		String result = token != null ? (token.equals(passcode) ? "valid" : "Invalid passcode")
			: session.getApiAccess().validateUserOath(session.getUser(), passcode, CLIENT_TYPE);
		if ("valid".equalsIgnoreCase(result))
		{
			return this;
		}
		return AuthenticationFlowFactory.getInstance().createFailedAuthFlowWithMessageStageAndToken(result, currentStage.printStage(), token);
	}

	@Override
	public void onTOTPStateFinish(RadiusSession session, Object ctx) throws Exception
	{
		RadiusSession.AuthStep.SUCCEEDED.toNextState(session, ctx);
	}

	@Override
	public void onSelectBiometricStateSuccess(RadiusSession session, Object ctx) throws Exception
	{
		RadiusSession.AuthStep.SUCCEEDED.toNextState(session, ctx);
	}

	@Override
	public void onSelectBiometricStateFailed(RadiusSession session, Object ctx) throws Exception
	{
		failed("Biometric check was not approved").onPasswordStateFinish(session, ctx);
	}

	/**
	 * The upstream server has accepted the user; the flow's own checks have already run.
	 */
	@Override
	public void authenticateAgainstNPSServerBeforeSendAccessAccept(RadiusSession session) throws Exception
	{
		LOGGER.info("Upstream server accepted user " + session.getUser() + " in flow " + name);
	}

	@Override
	public RadiusResponseHandler obtainProxyResponseHandlerForUnknownVendor()
	{
		return new DefaultRadiusResponseHandler();
	}

	/**
	 * A new request while an out-of-band answer is awaited starts the session over.
	 */
	@Override
	public RadiusSession onWaitingAcceptStateRestartSession(RadiusSession radiusSession, UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception
	{
		return SessionManager.restartSession(radiusSession);
	}
}
