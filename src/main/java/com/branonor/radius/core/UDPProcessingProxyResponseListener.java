/*
 * Receives the upstream server's reply to a proxied request, re-signs it for the NAS that sent the
 * request and queues it for UDPRadiusProcessor.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

public class UDPProcessingProxyResponseListener
{
	private static final Logger logger = LoggerFactory.getLogger(UDPProcessingProxyResponseListener.class);
	/**
	 * This is the type code of Message-Authenticator; the upstream one is keyed with the upstream
	 * secret, so it is not copied.
	 */
	private static final int MESSAGE_AUTHENTICATOR = 80;

	public void onResponse(UDPRequestEntry udpRequestEntry, RadiusPacket upstreamReply) throws Exception
	{
		// The reply takes the upstream packet type but the NAS request's identifier, so the NAS
		// can match it to its own request.
		RadiusPacket reply = new RadiusPacket(upstreamReply.getPacketType(),
		                                      udpRequestEntry.getAttributesContainer().getRadiusPacket().getPacketIdentifier());
		for (Object attribute : upstreamReply.getAttributes())
		{
			if (((RadiusAttribute) attribute).getAttributeType() != MESSAGE_AUTHENTICATOR)
			{
				reply.addAttribute((RadiusAttribute) attribute);
			}
		}
		// The reply is encoded against the original request entry, since a RADIUS response
		// authenticator depends on that request's authenticator and secret.
		DatagramPacket packet = RadiusLibFacade.encodeResponse(reply, udpRequestEntry);
		logger.info("Upstream answered " + upstreamReply.getPacketTypeName() + " for user "
		            + udpRequestEntry.getAttributesContainer().getUserName());
		// The upstream packet type is queued with the reply, so the processor can tell accepts
		// from the other replies.
		UDPResponseEntry.addResponseEntry(new UDPResponseEntry(packet, upstreamReply.getPacketType(), udpRequestEntry));
	}

	public void onFailure(UDPRequestEntry udpRequestEntry, Exception e)
	{
		// The failure is only logged and no reply is queued, so the NAS gets no answer to this
		// request.
		logger.error("Proxying the request of user " + udpRequestEntry.getAttributesContainer().getUserName() + " failed: " + e.getMessage());
	}
}
