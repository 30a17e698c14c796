/*
 * Takes queued RADIUS entries one at a time and drives each through session handling. Duplicates
 * are skipped first. Proxy replies that are not accepts are relayed unchanged, and requests are
 * handed to proxy processing when the server runs as a proxy. Otherwise the State attribute yields
 * a session id, SessionManager finds or creates the session, early rejects and PEAP challenges are
 * handled, and the password is extracted. The session is then validated, given API access and user
 * info, and advanced by its current auth step. The extracted password is kept on the instance, so
 * each call overwrites what the previous request left.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.util.ParserUtils;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;

public class UDPRadiusProcessor extends RadiusLibFacade.AbstractProcessor
{
	private static final Logger logger = LoggerFactory.getLogger(UDPRadiusProcessor.class);

	private String radiusPassword;
	private ServerConfig serverConfig;

	public UDPRadiusProcessor()
	{
		// Starts with no password; it is set later from each processed request.
		this(null);
	}

	public UDPRadiusProcessor(String decoded)
	{
		radiusPassword = decoded;
		serverConfig = ServerConfig.getInstance();
	}

	public UDPRadiusProcessor(String decoded, ServerConfig serverConfig)
	{
		this.serverConfig = serverConfig;
		this.radiusPassword = decoded;
	}

	/**
	 * Overridable source of entries; an InterruptedException from it ends the current process
	 * call.
	 */
	protected UDPProcessingEntry nextUDPRequestEntry() throws InterruptedException
	{
		return UDPRequestEntry.takeRequestEntry();
	}

	@Override
	public void process() throws Exception
	{
		// take the next non-duplicate entry
		UDPProcessingEntry udpEntry;
		try
		{
			do
			{
				udpEntry = nextUDPRequestEntry();
			} while (isPacketDuplicate(udpEntry));
		} catch (InterruptedException e)
		{
			// A warning is logged only while still active, so an interrupt during shutdown ends
			// the call silently.
			if (getActive())
			{
				logger.warn("UDP processor interrupted: " + e.getMessage());
			}
			return;
		}

		UDPRequestEntry udpRequestEntry;
		DatagramPacket successProxyReply = null;

		if (udpEntry.isResponse())
		{
			if (!udpEntry.isAccessAccept())
			{
				// Non-accept proxy replies are forwarded byte for byte, up to their received
				// length, to the address held by the entry, with no session involved.
				DatagramPacket proxyReply = udpEntry.getPacketIn();
				ServerConfig.getInstance().getServerSocket()
				            .send(new DatagramPacket(proxyReply.getData(),
				                                     proxyReply.getLength(),
				                                     udpEntry.getSocketAddress()));
				return;
			}
			successProxyReply = udpEntry.getPacketIn();
			// An accepted proxy reply continues with the request that caused it, and the reply is
			// stored on the session for sending later.
			udpRequestEntry = ((UDPResponseEntry) udpEntry).getUdpRequestEntry();
		} else
		{
			udpRequestEntry = (UDPRequestEntry) udpEntry;
			if (ServerConfig.getInstance().isProxy())
			{
				serverConfig.processProxyRequest(udpRequestEntry, new UDPProcessingProxyResponseListener());
				return;
			}
		}

		RadiusLibFacade.AttributesContainer req = udpRequestEntry.getAttributesContainer();

		String userName = req.getUserName();
		// A missing user name becomes "", so the session lookup key ends in "/".
		if (userName == null)
		{
			userName = "";
		}

		String nasIP = udpRequestEntry.getNASIPAddressWithoutSlash();
		String sourceIP = udpRequestEntry.getSourceIPAddressWithoutSlash();

		if (logger.isTraceEnabled())
		{
			logPacketInfo(req, nasIP, sourceIP);
		}

		// resolve the session id from the State attribute
		String sessionId = null;

		byte[] stateAttr = req.getStateAttribute();
		if (stateAttr != null)
		{
			sessionId = new String(stateAttr, StandardCharsets.UTF_8);

			if (req.getRadiusPacket().isAuthEAPFamily())
			{
				// For EAP requests the State carries the session id followed by a tab and more
				// data; only the part before the first tab is the id.
				sessionId = sessionId.substring(0, sessionId.indexOf('\t'));
			}
		} else
		{
			// assumption: if no state, it means the request is not related to any existing EAP auth attempt
			req.clearEapSessionIfAny(userName);
		}

		// a State value that is not a valid UUID is dropped and a new session id is generated
		if (sessionId != null)
		{
			try
			{
				// Parsing only validates the format; the parsed value itself is discarded.
				UUID.fromString(sessionId);
			} catch (Exception e)
			{
				logger.info("Generating new sessionId. State attribute(" + sessionId + ") cannot be parsed as UUID. ");
				logger.debug("Exception: " + e.getMessage());
				sessionId = null;
			}
		}

		// create a new session or reuse an existing one
		RadiusClient client = RadiusClientManager.getInstance().getClient(nasIP, sourceIP);
		RadiusSession session;

		if (client == null)
		{
			// Without a client configuration the session is still created, keyed on the NAS
			// address or the source address when the NAS address is blank, and carries no client
			// or flow.
			session = SessionManager
				.getOrCreateSession(sessionId, userName,
				                    (StringUtils.isBlank(nasIP) ? sourceIP : nasIP),
				                    null, this, udpRequestEntry, null);

			logger.error("No client configuration found for ip: " + nasIP + "(" + sourceIP + "). Rejecting request.");
		} else
		{
			session = SessionManager
				.getOrCreateSession(sessionId, userName,
				                    client.resolveClientAddress(nasIP, sourceIP),
				                    client.getFlow(), this, udpRequestEntry, client);
		}

		session.setUDPRequest(udpRequestEntry);

		if (successProxyReply != null)
		{
			session.setSuccessProxyReply(successProxyReply);
		}

		String endUserIp = req.getEndUserIPAddress(session.getIpRadiusAttribute());
		if (endUserIp != null)
		{
			session.setEndUserIp(endUserIp);
		}

		try
		{
			// Sessions over their restart limit, or already marked for an IPSec reject, are
			// rejected before any further processing.
			if (session.isExceededOnRestarts() || session.isIPSecReject())
			{
				// reject
				sendAccessReject(null, session);
				return;
			}

			if (session.isInPeapExchange())
			{
				// During a PEAP exchange the same challenge is answered again without advancing
				// the auth step.
				session.getRadiusResponseHandler().
				       sendChallengeRadiusResponse(null, session); //challenge will not change in PEAP
				return;
			}

			SAAccessRequest saAccessRequest = req.getRadiusPacket();
			logger.info("Auth protocol used: " + saAccessRequest.getAuthProtocol());

			if (saAccessRequest.isAuthEAPFamily())
			{
				// EAP requests carry no User-Password, so any password left from an earlier
				// request is cleared.
				radiusPassword = null;
				session.setEapRequestType(true);
			} else
			{
				// The User-Password is decrypted with the shared secret resolved for this entry by
				// the listener.
				radiusPassword = req.getPassword(udpRequestEntry.getSharedSecret());
			}

			//we are allowing access-request codes and attribute setups besides the "defined protocols"
			//then in such cases we should respond with a reject and start another flow (challenge)
			//where the endpoint can request a username and password again to initiate a traditional
			//password+totp authentication flow
			if (sendAccessRejectOnBrokenAccessRequest(session))
			{
				return;
			}

			// API access must be set before user info, because updateUserInfoFromIdp reads through
			// it and skips the session if setupAPIAccess invalidated it.
			session = SessionManager.setupAPIAccess(session);
			session = SessionManager.updateUserInfoFromIdp(session);
			saAccessRequest.addAuthenticationProtocolTo(session);

			session.getAuthStep().toNextState(session, this);
		} catch (Exception e)
		{
			logger.error("Radius processing error", e);
			sendAccessReject(e.getMessage(), session);
		}
	}

	/**
	 * Returns true when validation failed and a response has already been produced, telling
	 * process to stop.
	 */
	private boolean sendAccessRejectOnBrokenAccessRequest(RadiusSession session) throws Exception
	{
		try
		{
			session.validate();
		} catch (RuntimeException validationException)
		{
			session.setRejectAsAuthStep();

			// An EAP request with no password gets a password challenge, which lets the client
			// restart with a username and password; other failures move the session on with the
			// validation message.
			if (session.isEapRequestType() && StringUtils.isBlank(getRadiusPassword()))
			{
				session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
			} else
			{
				session.toNextState(validationException.getMessage());
			}

			return true;
		}
		return false;
	}

	private void logPacketInfo(RadiusLibFacade.AttributesContainer req, String nasIP, String sourceIP)
	{
		logger.trace("Received packet from " + nasIP + "(" + sourceIP + ") with ID: " + req.getRadiusPacket().getPacketIdentifier());
		logger.trace("Authenticator: " + Base64.encodeBase64String(req.getRadiusPacket().getAuthenticator()));

		Map<String, ?> attrs = req.getAttributes();

		for (Map.Entry<String, ?> entry : attrs.entrySet())
		{
			String key = entry.getKey();
			if (key.equals("User-Password"))
			{
				// The stored value is hex, so it is decoded and every character replaced with "*",
				// which logs only the password length.
				@SuppressWarnings("unchecked")
				String hexPassword =
					((LinkedList<RadiusAttribute>) entry.getValue()).getFirst().getAttributeValue();
				logger.trace(key + " --- [" + "User-Password: " +
				             ParserUtils.fromHex(hexPassword).replaceAll(".", "*") + "]");
			} else if (Arrays.asList("CHAP-Password",
			                         "CHAP-Challenge",
			                         "MS-CHAP-Challenge",
			                         "MS-CHAP2-Response",
			                         "EAP-Message",
			                         "Message-Authenticator").contains(key))
			{
				logger.trace(key + " --- [Hidden value]");
			} else
			{
				logger.trace(key + " --- " + entry.getValue());
			}
		}
	}

	public void sendAccessReject(String msg, RadiusSession session) throws Exception
	{
		UDPRequestEntry udpRequestEntry = session.getUDPRequest();
		// IPSec requests are answered with a challenge instead of a reject and marked, so the next
		// request on that session hits the isIPSecReject check in process; for example msg "x"
		// sends "x \n" followed by CANCEL_OVER, and a null msg sends CANCEL_OVER alone.
		if (udpRequestEntry != null && udpRequestEntry.getAttributesContainer().isIPSecRequest())
		{
			session.markIPSecReject();
			session.getRadiusResponseHandler()
			       .sendChallengeRadiusResponse((msg == null ? "" : (msg + " \n")) + RadiusState.CANCEL_OVER, session);
		} else
		{
			session.getRadiusResponseHandler().sendRejectRadiusResponse(msg, session);
		}
	}

	public String getRadiusPassword()
	{
		return radiusPassword;
	}

	public void setRadiusPassword(String radiusPassword)
	{
		this.radiusPassword = radiusPassword;
	}

	public void cleanPassword()
	{
		// Sets "" rather than null; the blank check in sendAccessRejectOnBrokenAccessRequest
		// treats both the same.
		this.radiusPassword = "";
	}
}
