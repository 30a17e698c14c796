/*
 * Declares the authentication back-end operations the RADIUS server calls per user: password, OTP,
 * PIN and Yubico checks, out-of-band push, biometric and link flows, delivery by SMS, phone call,
 * email or help desk, adaptive-auth and access-history queries, user-property reads and writes,
 * password change and throttle control. Some operations report failure by throwing, while the
 * String-returning ones hand back text; NullAuthApiAccess returns an error description from those.
 */
package com.branonor.radius.api;

import java.util.Map;

import javax.ws.rs.core.Cookie;

public interface IAuthAPIAccess
{
	void validateUserPassword(ValidateUserPasswordRequest request) throws Exception;
	
	String validateUserOath(String userName, String otp, String clientType);
	
	FactorsResponse getSecondFactors(String userName) throws Exception;
	
	void performOutOfBandAuth(String userName, String clientType, final String endUserIP) throws IdPAPIException;
	
	void performOutOfBandAuthLink(String userName, String clientType, String mobileCarrier) throws IdPAPIException;
	
	FactorsResponse getSymbolPushToAccept(String userName, String channel, String endUserIP) throws IdPAPIException;

	boolean isValidSymbolPushToAccept(String clientType, String userName) throws IdPAPIException;

	boolean isValidSymbolPushToAccept(String clientType, String userName, Cookie sessionAffinityCookie) throws IdPAPIException;
	
	void performOutOfBandBiometricAuth(String biometricType, String userName, String client_type, String endUserIP) throws Exception;

	String sendSMS(String userName, String client_type);
	
	String sendSMSLink(String userName, String mobileNumber);
	
	String makePhoneCall(String userName, String phoneNumber);
	
	String sendHelpDesk(String userName, String phoneNumber);
	
	String sendEmail(String userName, String email);
	
	String sendEmailLink(String userName, String emailAddress);
	
	String sendPushOTP(String userName, String clientType);
	
	String queryAdaptiveAuth(String ip, String userName);
	
	String updateAccessHistory(String ip, String userName);

	Map<String, Object> getUserProperties(String userName) throws IdPAPIException;
	
	boolean validateUserPin(String userName, String pinCode);

	void updateUserProperties(String userName, Map<String, String> properties);
	
	boolean verifyOtp(String googleAuthImpl, String oauthPinCode);
	
	void validateUserYubicoOTPToken( String userName, String yubicoOTPToken ) throws Exception;
	
	void changePassword(String userName, String oldPassword, String newPassword) throws Exception;
	
	/**
	 * Chooses between this implementation and another one; NullAuthApiAccess keeps itself only
	 * when the other object has exactly its class and otherwise yields the other, so a concrete
	 * access object replaces the placeholder.
	 */
	IAuthAPIAccess challengeWith(IAuthAPIAccess another);
	
	boolean resetUserThrottle(String userName);
	
	int getThrottle(String userName);

	void notifyAuthenticationResult(String userName, String clientType, String ipAddress);

}
