/*
 * Sends a session's RADIUS replies. challengeWith picks between this handler and another one.
 */
package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;

public interface RadiusResponseHandler
{
	void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception;

	void sendRejectRadiusResponse(String msg, RadiusSession session) throws Exception;

	void sendChallengeRadiusResponse(String msg, RadiusSession session) throws Exception;

	RadiusCallbackStatus getCallbackStatus();

	String getMessage();

	RadiusResponseHandler challengeWith(RadiusResponseHandler another);
}
