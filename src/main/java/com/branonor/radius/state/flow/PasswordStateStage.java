/*
 * The stage an authentication failed at and why, with the one-time passcode the server expected
 * when it issued one.
 */
package com.branonor.radius.state.flow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordStateStage
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PasswordStateStage.class);

	private final String message;
	private final String stage;
	private final String token;

	public PasswordStateStage(String message, String stage)
	{
		this(message, stage, null);
	}

	public PasswordStateStage(String message, String stage, String token)
	{
		this.message = message;
		this.stage = stage;
		this.token = token;
	}

	public String printStage()
	{
		return stage;
	}

	public String printMessage()
	{
		return message;
	}

	public void logOTPToken()
	{
		if (token != null)
		{
			LOGGER.debug("Expected one-time passcode: " + token);
		}
	}
}
