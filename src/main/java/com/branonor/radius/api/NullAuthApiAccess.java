/*
 * Placeholder IAuthAPIAccess used when no working back-end access is set: no call does real work,
 * and most of them log an error naming the method. Most void operations throw an exception
 * carrying the shared-secret-or-realm-not-defined message, while updateUserProperties and
 * notifyAuthenticationResult only log. String operations return that same message, checks return
 * false, lookups return empty results and the throttle is zero. The class holds no state, so every
 * instance behaves the same, and challengeWith lets any other implementation take its place.
 */
package com.branonor.radius.api;

import com.branonor.radius.core.IdPAPIEndpoint;
import com.branonor.radius.core.constants.ErrorMessageDescriptionFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ws.rs.core.Cookie;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NullAuthApiAccess implements IAuthAPIAccess
{
	private static final Logger logger = LoggerFactory.getLogger(NullAuthApiAccess.class);

	public NullAuthApiAccess()
	{
	}

	/**
	 * The endpoint, session context and properties are accepted and discarded; nothing is stored.
	 */
	public NullAuthApiAccess(IdPAPIEndpoint idPAPIEndpoint, ISessionContext sessionContext, Properties properties)
	{
	}

	public NullAuthApiAccess(IdPAPIEndpoint idPAPIEndpoint, ISessionContext sessionContext)
	{
	}

	@Override
	public void validateUserPassword(ValidateUserPasswordRequest validateUserPasswordRequest) throws Exception
	{
		log("validateUserPassword");
		// Throws a plain Exception carrying the error text, so callers must catch the broad type.
		throw new Exception(getErrorMessageDescription());
	}

	@Override
	public String validateUserOath(String userid, String oath, String clientType)
	{
		log("validateUserOath");
		return getErrorMessageDescription();
	}

	@Override
	public FactorsResponse getSecondFactors(String userid) {
		log("getSecondFactors");
		// Returns a FactorsResponse built from three empty strings, an empty ArrayList and
		// null, rather than returning null.
		return new FactorsResponse("", "", "", new ArrayList<>(), null);
	}

	@Override
	public void performOutOfBandAuth(String userName, String clientType, String endUserIP) throws IdPAPIException {
		log("performOutOfBandAuth");
		throw new IdPAPIException(getErrorMessageDescription());
	}

	@Override
	public void performOutOfBandAuthLink(String userName, String clientType, String mobileCarrier) throws IdPAPIException {
		log("performOutOfBandAuthLink");
		throw new IdPAPIException(getErrorMessageDescription());
	}

	@Override
	public FactorsResponse getSymbolPushToAccept(String userName, String channel, String endUserIP) {
		log("getSymbolPushToAccept");
		return new FactorsResponse("", "", "", new ArrayList<>(), null);
	}

	@Override
	public boolean isValidSymbolPushToAccept(String userName, String channel) {
		log("validateSymbolPushToAccept");
		// Always reports the push as not accepted.
		return false;
	}
	
	@Override
	public boolean isValidSymbolPushToAccept(String userName, String channel, Cookie sessionAffinityCookie) throws IdPAPIException {
		log("isValidSymbolPushToAccept");
		return false;
	}
	
	@Override
	public void performOutOfBandBiometricAuth(String biometricType, String userName, String client_type, String endUserIP) throws Exception
	{
		log("performOutOfBandBiometricAuth");
		throw new Exception(getErrorMessageDescription());
	}

	@Override
	public String sendSMS(String userName, String client_type) {
		log("sendSMS");
		return getErrorMessageDescription();
	}

	@Override
	public String sendSMSLink(String userName, String mobile) {
		log("sendSMS");
		return getErrorMessageDescription();
	}

	@Override
	public String makePhoneCall(String userName, String phone) {
		log("makePhoneCall");
		return getErrorMessageDescription();
	}

	@Override
	public String sendHelpDesk(String userName, String phone) {
		log("sendHelpDesk");
		return getErrorMessageDescription();
	}

	@Override
	public String sendEmail(String userName, String email) {
		log("sendEmail");
		return getErrorMessageDescription();
	}

	@Override
	public String sendEmailLink(String userName, String email) {
		log("sendEmailLink");
		return getErrorMessageDescription();
	}

	@Override
	public String sendPushOTP(String userName, String lang) {
		log("sendPushOTP");
		return getErrorMessageDescription();
	}

	@Override
	public String queryAdaptiveAuth(String ip, String userName) {
		// Unlike most of the other methods, this one returns the error text without logging first.
		return getErrorMessageDescription();
	}

	@Override
	public String updateAccessHistory(String ip, String userName) {
		log("updateAccessHistory");
		return getErrorMessageDescription();
	}

	@Override
	public Map<String, Object> getUserProperties(String username) {
		log("getUserProperties");
		// Returns a new empty HashMap on each call, so anything a caller adds to it is not shared.
		return new HashMap<>();
	}

	@Override
	public boolean validateUserPin(String userName, String pinNumber) {
		log("validateUserPin");
		return false;
	}

	@Override
	public void updateUserProperties(String userName, Map<String, String> properties) {
		log("updateUserProperties");
	}

	@Override
	public boolean verifyOtp(String googleAuthImpl, String oauthPinCode) {
		log("verifyOtp");
		return false;
	}

	@Override
	public void validateUserYubicoOTPToken(String userName, String yubicoOTPToken) throws Exception
	{
		log("validateUserYubicoOTPToken");
		throw new Exception(getErrorMessageDescription());
	}

	@Override
	public void changePassword(String userName, String oldPassword, String newPassword) throws Exception
	{
		log("changePassword");
		// Uses PasswordChangeFailedException, so password-change callers get that specific type
		// with the same message.
		throw new PasswordChangeFailedException(getErrorMessageDescription());
	}

	@Override
	public IAuthAPIAccess challengeWith(IAuthAPIAccess another) {
		// Compares exact runtime classes. Another NullAuthApiAccess keeps this one, and any other
		// class, including a subclass, is returned instead. A null argument throws
		// NullPointerException.
		if(another.getClass().equals(this.getClass())){
			return this;
		}
		return another;
	}
	
	@Override
	public boolean resetUserThrottle(String userName) {
		// Reports that no throttle was reset, without logging.
		return false;
	}
	
	@Override
	public int getThrottle(String userName) {
		return 0;
	}
	
	@Override
	public void notifyAuthenticationResult( String userName, String result, String mfa)
	{
		log("notifyAuthenticationResult");
	}

	private void log(String description) {
		// Logs at error level with a fixed suffix, so log("sendEmail") writes "sendEmail>> No
		// valid AuthApiAccess is set".
		logger.error(description + ">> No valid AuthApiAccess is set");
	}

	private String getErrorMessageDescription() {
		// Every error text this class returns or throws comes from this one factory call.
		return ErrorMessageDescriptionFactory.createSharedSecretOrRealmAreNotDefinedErrorMessage();
	}
}
