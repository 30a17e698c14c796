/*
 * Handler of a flow that has already answered: it sends nothing, and any other handler takes its
 * place in challengeWith.
 */
package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each send method only writes a debug line, and getCallbackStatus and getMessage return null, so
 * callers must accept null from both.
 */
public class NullRadiusResponseHandler implements RadiusResponseHandler
{
	private static final Logger logger = LoggerFactory.getLogger(NullRadiusResponseHandler.class);

	@Override
	public void sendAcceptRadiusResponse(String msg, RadiusSession session)
	{
		logger.debug("No accept sent for user " + session.getUser());
	}

	@Override
	public void sendRejectRadiusResponse(String msg, RadiusSession session)
	{
		logger.debug("No reject sent for user " + session.getUser());
	}

	@Override
	public void sendChallengeRadiusResponse(String msg, RadiusSession session)
	{
		logger.debug("No challenge sent for user " + session.getUser());
	}

	@Override
	public RadiusCallbackStatus getCallbackStatus()
	{
		return null;
	}

	@Override
	public String getMessage()
	{
		return null;
	}

	@Override
	public RadiusResponseHandler challengeWith(RadiusResponseHandler another)
	{
		// Hands back the other handler instead of itself, so the flow continues with a handler
		// that really answers.
		return another;
	}
}
