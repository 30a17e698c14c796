/*
 * Sends RADIUS accept, reject and challenge replies through RadiusLibFacade, except that in proxy
 * mode an accept is sent as a prebuilt datagram on the server socket.
 */
package com.branonor.radius.core;

import com.branonor.eap.misc.RadiusCallbackStatus;

public class DefaultRadiusResponseHandler implements RadiusResponseHandler
{
	@Override
	public void sendAcceptRadiusResponse( String msg, RadiusSession session) throws Exception
	{
		/**
		 * In proxy mode the success reply is built from the session
		 * and sent using the ServerSocket
		 */
			
		if(ServerConfig.getInstance().isProxy())
		{
			ServerConfig.getInstance().getServerSocket().send(session.createDatagramPacketFromSuccessProxyReply());
		}
		else
		{
			// Only the non-proxy path notifies the session of success, and only after the reply is
			// sent; a send failure throws before the notification happens.
			RadiusLibFacade.sendAcceptRadiusResponse( msg, session );
	
			session.notifyAuthenticationSuccess();	
		}
	}

	@Override
	public void sendRejectRadiusResponse( String msg, RadiusSession session ) throws Exception
	{
		RadiusLibFacade.sendRejectRadiusResponse( msg, session );
	}
	
	@Override
	public void sendChallengeRadiusResponse( String msg, RadiusSession session ) throws Exception
	{
		RadiusLibFacade.sendChallengeRadiusResponse( msg, session );
	}

	@Override
	public RadiusCallbackStatus getCallbackStatus()
	{
		// No callback status or message is kept, so this getter and getMessage both return null.
		return null;
	}

	@Override
	public String getMessage()
	{
		return null;
	}

	@Override
	public RadiusResponseHandler challengeWith(RadiusResponseHandler another) {
		// Always defers to the other handler.
		return another;
	}
}
