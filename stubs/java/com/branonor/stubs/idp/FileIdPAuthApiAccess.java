/*
 * Stand-in for the identity provider's REST API (the outside sign-in service, which is not
 * rebuilt). It reads its users from a JSON file (system property idp.users.file, default
 * stubs/idp-users.json relative to the working directory; see IdPUserStore) and checks against it
 * for real: passwords, PINs, RFC 6238 TOTP from each user's Base32 oathSecret, Yubico OTP shape,
 * owner and replay, push and biometric answers, and OTPs it issues itself by "delivering" them to
 * the log. Its state is static, so it survives across instances (one is created per RADIUS
 * session). Link, symbol-push, help-desk, access-history and verifyOtp calls answer as
 * NullAuthApiAccess does.
 */
package com.branonor.stubs.idp;

import static com.branonor.stubs.idp.IdPUserStore.factors;
import static com.branonor.stubs.idp.IdPUserStore.find;
import static com.branonor.stubs.idp.IdPUserStore.passwords;
import static com.branonor.stubs.idp.IdPUserStore.properties;
import static com.branonor.stubs.idp.IdPUserStore.throttles;
import static com.branonor.stubs.idp.IdPUserStore.user;

import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.api.NullAuthApiAccess;
import com.branonor.radius.api.PasswordChangeFailedException;
import com.branonor.radius.api.ValidateUserPasswordRequest;
import com.branonor.radius.core.IdPAPIEndpoint;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileIdPAuthApiAccess implements IAuthAPIAccess
{
	private static final Logger logger = LoggerFactory.getLogger(FileIdPAuthApiAccess.class);
	private static final String MODHEX = "cbdefghijklnrtuv";

	private final NullAuthApiAccess nullAccess = new NullAuthApiAccess();

	/** Loads the users file now (once per JVM) so that a missing file fails at creation. */
	public FileIdPAuthApiAccess(IdPAPIEndpoint idPAPIEndpoint, ISessionContext sessionContext) {
		IdPUserStore.users();
	}

	/** RFC 6238 TOTP (HMAC-SHA1, 30 s step, 6 digits) of a Base32 secret at the given time. */
	public static String totp(String base32Secret, long timeMillis) {
		return IdPUserStore.totpAtStep(base32Secret, Math.floorDiv(timeMillis, 30_000L));
	}

	@Override
	public void validateUserPassword(ValidateUserPasswordRequest request) throws Exception
	{
		String userName = request.getUserName();
		if (find(userName) == null || !passwords.get(userName).equals(request.getPassword()))
		{
			throttles.merge(String.valueOf(userName), 1, Integer::sum);
			logger.info("Password rejected for user {}", userName);
			throw new IdPAPIException("Invalid user name or password");
		}
		logger.info("Password accepted for user {}", userName);
	}

	@Override
	public String validateUserOath(String userName, String otp, String clientType)
	{
		JsonNode user = find(userName);
		if (user == null || otp == null)
		{
			return "Invalid passcode";
		}
		String secret = user.path("oathSecret").asText("");
		boolean valid = IdPUserStore.consumeOtp(userName, otp) || (!secret.isEmpty() && IdPUserStore.totpMatches(secret, otp));
		return valid ? "valid" : "Invalid passcode";
	}

	@Override
	public FactorsResponse getSecondFactors(String userName) throws Exception {
		return new FactorsResponse("valid", "", userName, factors(user(userName)), null);
	}

	@Override
	public void performOutOfBandAuth(String userName, String clientType, String endUserIP) throws IdPAPIException
	{
		JsonNode user = user(userName);
		boolean approved = IdPUserStore.hasFactor(user, "push_accept", clientType, false) && "approve".equals(user.path("push").asText());
		logger.info("Push-to-accept for user {} on factor {} from {}: {}", userName, clientType, endUserIP, approved ? "approved" : "denied");
		if (!approved)
		{
			throw new IdPAPIException("Push-to-accept request denied");
		}
	}

	@Override
	public void performOutOfBandBiometricAuth(String biometricType, String userName, String client_type, String endUserIP) throws Exception
	{
		JsonNode user = user(userName);
		boolean approved = biometricType != null && IdPUserStore.hasFactor(user, biometricType, client_type, true) && "approve".equals(user.path("biometric").asText());
		logger.info("Biometric ({}) for user {} on factor {} from {}: {}", biometricType, userName, client_type, endUserIP, approved ? "approved" : "denied");
		if (!approved)
		{
			throw new IdPAPIException("Biometric authentication request denied");
		}
	}

	/** Issues a fresh 6-digit OTP for the user, "delivers" it to the log and returns it. */
	private String deliverOtp(String channel, String userName, String factor)
	{
		JsonNode user = find(userName);
		if (user == null)
		{
			logger.warn("Cannot send {} OTP to unknown user {}", channel, userName);
			return "Unknown user";
		}
		String destination = IdPUserStore.factorValue(user, factor);
		String otp = IdPUserStore.issueOtp(userName);
		logger.info("{} OTP {} delivered to user {} at {}", channel, otp, userName, destination);
		return otp;
	}

	@Override
	public String sendSMS(String userName, String client_type) {
		return deliverOtp("SMS", userName, client_type);
	}

	@Override
	public String makePhoneCall(String userName, String phoneNumber) {
		return deliverOtp("Phone call", userName, phoneNumber);
	}

	@Override
	public String sendEmail(String userName, String email) {
		return deliverOtp("Email", userName, email);
	}

	@Override
	public String sendPushOTP(String userName, String clientType) {
		return deliverOtp("Push", userName, clientType);
	}

	@Override
	public boolean validateUserPin(String userName, String pinCode)
	{
		JsonNode user = find(userName);
		return user != null && pinCode != null && user.hasNonNull("pin") && user.path("pin").asText().equals(pinCode);
	}

	@Override
	public void validateUserYubicoOTPToken(String userName, String yubicoOTPToken) throws Exception
	{
		String yubicoId = user(userName).path("yubicoId").asText("").toLowerCase();
		String token = yubicoOTPToken == null ? "" : yubicoOTPToken.toLowerCase();
		if (yubicoId.isEmpty() || token.length() != 44 || !token.chars().allMatch(c -> MODHEX.indexOf(c) >= 0) || !token.startsWith(yubicoId))
		{
			throw new IdPAPIException("Invalid Yubico OTP");
		}
		if (!IdPUserStore.usedYubicoTokens.add(token))
		{
			throw new IdPAPIException("Replayed Yubico OTP");
		}
	}

	@Override
	public String queryAdaptiveAuth(String ip, String userName)
	{
		JsonNode user = find(userName);
		return user == null ? "proceed" : user.path("adaptive").asText("proceed");
	}

	@Override
	public Map<String, Object> getUserProperties(String userName) throws IdPAPIException
	{
		user(userName);
		Map<String, Object> result = new HashMap<>();
		result.put("userId", userName);
		result.put("properties", new HashMap<String, Object>(properties.get(userName)));
		return result;
	}

	@Override
	public void updateUserProperties(String userName, Map<String, String> props)
	{
		Map<String, String> stored = find(userName) == null ? null : properties.get(userName);
		if (stored == null || props == null)
		{
			logger.warn("Cannot update properties of user {}", userName);
			return;
		}
		props.entrySet().stream().filter(e -> e.getKey() != null && e.getValue() != null).forEach(e -> stored.put(e.getKey(), e.getValue()));
	}

	@Override
	public void changePassword(String userName, String oldPassword, String newPassword) throws Exception
	{
		if (find(userName) == null || !passwords.get(userName).equals(oldPassword) || newPassword == null)
		{
			throw new PasswordChangeFailedException("Password change failed for user " + userName);
		}
		passwords.put(userName, newPassword);
		logger.info("Password changed for user {}", userName);
	}

	@Override
	public IAuthAPIAccess challengeWith(IAuthAPIAccess another) {
		return this;
	}

	@Override
	public boolean resetUserThrottle(String userName)
	{
		boolean known = find(userName) != null;
		if (known)
		{
			throttles.put(userName, 0);
		}
		return known;
	}

	@Override
	public int getThrottle(String userName) {
		return throttles.getOrDefault(String.valueOf(userName), 0);
	}

	@Override
	public void notifyAuthenticationResult(String userName, String clientType, String ipAddress) {
		logger.info("Authentication result for user {}: {} ({})", userName, clientType, ipAddress);
	}

	// The calls below answer exactly as NullAuthApiAccess does.

	@Override
	public void performOutOfBandAuthLink(String userName, String clientType, String mobileCarrier) throws IdPAPIException {
		nullAccess.performOutOfBandAuthLink(userName, clientType, mobileCarrier);
	}

	@Override
	public FactorsResponse getSymbolPushToAccept(String userName, String channel, String endUserIP) throws IdPAPIException {
		return nullAccess.getSymbolPushToAccept(userName, channel, endUserIP);
	}

	@Override
	public boolean isValidSymbolPushToAccept(String clientType, String userName) throws IdPAPIException {
		return nullAccess.isValidSymbolPushToAccept(clientType, userName);
	}

	@Override
	public boolean isValidSymbolPushToAccept(String clientType, String userName, Cookie sessionAffinityCookie) throws IdPAPIException {
		return nullAccess.isValidSymbolPushToAccept(clientType, userName, sessionAffinityCookie);
	}

	@Override
	public String sendSMSLink(String userName, String mobileNumber) {
		return nullAccess.sendSMSLink(userName, mobileNumber);
	}

	@Override
	public String sendEmailLink(String userName, String emailAddress) {
		return nullAccess.sendEmailLink(userName, emailAddress);
	}

	@Override
	public String sendHelpDesk(String userName, String phoneNumber) {
		return nullAccess.sendHelpDesk(userName, phoneNumber);
	}

	@Override
	public String updateAccessHistory(String ip, String userName) {
		return nullAccess.updateAccessHistory(ip, userName);
	}

	@Override
	public boolean verifyOtp(String googleAuthImpl, String oauthPinCode) {
		return nullAccess.verifyOtp(googleAuthImpl, oauthPinCode);
	}
}
