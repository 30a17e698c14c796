/*
 * Response handler for proxy mode: before accepting, it runs the flow's NPS authentication for the
 * session, then relays the stored successful proxy reply to the client and notifies the session of
 * success.
 */
package com.branonor.radius.core;

import com.branonor.radius.state.flow.AuthenticationFlowFactory;

public class SyncProxyForwardResponseHandler extends DefaultRadiusResponseHandler
{
	@Override
	public void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception
	{
		// The NPS step runs first, so any exception it throws propagates before any reply is sent
		// or success is signalled.
		AuthenticationFlowFactory.getInstance().create(session.getAuthFlow())
		                         .authenticateAgainstNPSServerBeforeSendAccessAccept(session);
		onAccessAccept(session);
		session.notifyAuthenticationSuccess();
	}

	//sends the stored successful proxy reply to the client
	protected void onAccessAccept(RadiusSession session) throws Exception
	{
		ServerConfig.getInstance().getServerSocket().send(session.createDatagramPacketFromSuccessProxyReply());
		Application.auditLog("Sending Proxy Response : Granted access to user: " + session.getUser() + "; " +
		                     session.getAdditionalLogInfo());
	}
}
