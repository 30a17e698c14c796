/*
 * Texts the server sends in Reply-Message of challenges and rejects.
 */
package com.branonor.radius.core;

/**
 * Holds only fixed texts; each reaches the NAS as the message argument of a RadiusResponseHandler
 * send.
 */
public class RadiusState
{
	/**
	 * The SUCCEEDED step sends this challenge when it switches in a pending flow whose password is
	 * still needed.
	 */
	public static final String PASSWORD_CHALLENGE = "Enter your password";
	public static final String TOTP_CHALLENGE = "Enter your one-time passcode";
	public static final String YUBICO_CHALLENGE = "Enter your Yubico OTP";
	public static final String SELECT_DEVICE_CHALLENGE = "Select device:";
	/**
	 * The ABORTED step rejects with this text, then reports the attempt as a failure.
	 */
	public static final String CANCEL_OVER = "Authentication cancelled";
	public static final String PUSH_ERROR_REALM = "No Push-to-Accept device is available for this user";
	public static final String NO_SECOND_FACTOR = "No second factor is available for this user";
	public static final String INVALID_SELECTION = "Invalid selection";
}
