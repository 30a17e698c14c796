/*
 * The server's contracts over tinyradius: the processor and listener loops started by Application,
 * read access to a decoded Access-Request (AttributesContainer), and the encoding and sending of
 * Access-Accept, Access-Reject and Access-Challenge replies with Reply-Message, State and
 * Message-Authenticator, signed with the request's shared secret.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;
import com.branonor.radius.server.SARadiusPacket;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.util.MultiValueMapAdapter;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.packet.RadiusPacket;

public class RadiusLibFacade
{
	private static final Logger logger = LoggerFactory.getLogger(RadiusLibFacade.class);

	/**
	 * Attribute type codes of RFC 2865 and RFC 2868: User-Password 2, NAS-IP-Address 4,
	 * Reply-Message 18, State 24 and Tunnel-Type 64; 9 is the Tunnel-Type value for ESP.
	 */
	private static final int USER_PASSWORD = 2;
	private static final int NAS_IP_ADDRESS = 4;
	private static final int REPLY_MESSAGE = 18;
	private static final int STATE = 24;
	private static final int TUNNEL_TYPE = 64;
	private static final int TUNNEL_TYPE_ESP = 9;

	/**
	 * Loads SAAccessRequest, whose static initializer makes the decoder build it for every
	 * Access-Request.
	 */
	static void installAccessRequestBuilder()
	{
		try
		{
			// Class.forName initializes the class, which runs its static initializer; the
			// listener's static block calls this before any datagram is received.
			Class.forName(SAAccessRequest.class.getName());
		} catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs process() until deactivated.
	 */
	public abstract static class AbstractProcessor implements Runnable
	{
		private static final long DUPLICATE_WINDOW_MS = 30000;
		/**
		 * Maps each request key to the time it was last seen.
		 */
		private final Map<String, Long> recentRequests = new LinkedHashMap<>();
		private volatile boolean active = true;

		public abstract void process() throws Exception;

		@Override
		public void run()
		{
			// The volatile flag makes setActive(false) from another thread visible here, but it is
			// only checked between process() calls. An exception is logged and the loop continues,
			// so one failing request does not stop the thread.
			while (getActive())
			{
				try
				{
					process();
				} catch (Exception e)
				{
					logger.error("Processing error", e);
				}
			}
		}

		public boolean getActive()
		{
			return active;
		}

		public void setActive(boolean active)
		{
			this.active = active;
		}

		/**
		 * A request with the same source, identifier and authenticator as one taken within the
		 * last 30 seconds is a NAS retransmission.
		 */
		protected boolean isPacketDuplicate(UDPProcessingEntry entry)
		{
			// Responses are never reported as duplicates and are not recorded.
			if (entry.isResponse())
			{
				return false;
			}
			RadiusPacket packet = ((UDPRequestEntry) entry).getAttributesContainer().getRadiusPacket();
			long now = System.currentTimeMillis();
			// Entries older than 30 seconds are removed on every call, so the map only holds
			// recent requests.
			recentRequests.values().removeIf(time -> now - time > DUPLICATE_WINDOW_MS);
			// Arrays.toString puts the authenticator's bytes into the key; an array's own toString
			// would depend on the object instead, and equal packets would not match.
			String key = entry.getSocketAddress() + "/" + packet.getPacketIdentifier() + "/" + Arrays.toString(packet.getAuthenticator());
			boolean duplicate = recentRequests.containsKey(key);
			// Stored even for a duplicate, which restarts its window: a NAS that resends every 10
			// seconds stays skipped for as long as the gaps stay under 30 seconds.
			recentRequests.put(key, now);
			if (duplicate)
			{
				logger.info("Skipping duplicate packet " + packet.getPacketIdentifier() + " from " + entry.getSocketAddress());
			}
			return duplicate;
		}
	}

	/**
	 * Receives datagrams until deactivated; configured with "port" and "sharedSecret" (a key of the
	 * stored shared secrets).
	 */
	public abstract static class AbstractUDPListener implements Runnable
	{
		static
		{
			installAccessRequestBuilder();
		}

		protected abstract void setConfiguration(Map<String, String> props);

		public abstract boolean getActive();

		public abstract void setActive(boolean active);
	}

	public interface AttributesContainer
	{
		String getUserName();

		byte[] getStateAttribute();

		SAAccessRequest getRadiusPacket();

		void clearEapSessionIfAny(String userName);

		String getEndUserIPAddress(String attributeName);

		String getPassword(String sharedSecret);

		boolean isIPSecRequest();

		MultiValueMap<String, RadiusAttribute> getAttributes();
	}

	public static class AttributesContainerImpl implements AttributesContainer
	{
		private final SAAccessRequest packet;

		public AttributesContainerImpl(SAAccessRequest packet)
		{
			this.packet = packet;
		}

		@Override
		public String getUserName()
		{
			// Attribute type 1 is User-Name.
			RadiusAttribute userName = packet.getAttribute(1);
			return userName == null ? null : userName.getAttributeValue();
		}

		public String getNASIPAddress()
		{
			RadiusAttribute nasIp = packet.getAttribute(NAS_IP_ADDRESS);
			return nasIp == null ? null : nasIp.getAttributeValue();
		}

		@Override
		public byte[] getStateAttribute()
		{
			RadiusAttribute state = packet.getAttribute(STATE);
			// The raw bytes are returned undecoded; null means the request carries no State.
			return state == null ? null : state.getAttributeData();
		}

		@Override
		public SAAccessRequest getRadiusPacket()
		{
			return packet;
		}

		/**
		 * A request without State starts over, so a PEAP exchange still open for this user on the
		 * same NAS is ended.
		 */
		@Override
		public void clearEapSessionIfAny(String userName)
		{
			// A request without NAS-IP-Address is looked up under "" rather than null.
			String nasIp = StringUtils.defaultString(getNASIPAddress());
			RadiusSession session = SessionManager.lookupSessionMapping(nasIp, userName);
			if (session != null && session.isInPeapExchange())
			{
				session.setInPeapExchange(false);
			}
		}

		@Override
		public String getEndUserIPAddress(String attributeName)
		{
			// Returns null when no attribute name is configured or the dictionary does not know
			// the name.
			if (attributeName == null || packet.getDictionary().getAttributeTypeByName(attributeName) == null)
			{
				return null;
			}
			RadiusAttribute attribute = packet.getAttribute(packet.getDictionary().getAttributeTypeByName(attributeName).getTypeCode());
			return attribute == null ? null : attribute.getAttributeValue();
		}

		/**
		 * The PAP password, decoded at reception; in proxy mode it stays hidden in the request and
		 * is revealed here with the shared secret (RFC 2865, 5.2).
		 */
		@Override
		public String getPassword(String sharedSecret)
		{
			if (packet.getUserPassword() != null)
			{
				return packet.getUserPassword();
			}
			RadiusAttribute hidden = packet.getAttribute(USER_PASSWORD);
			// Returns null when the request has no User-Password attribute.
			return hidden == null ? null : revealPassword(hidden.getAttributeData(), sharedSecret, packet.getAuthenticator());
		}

		@Override
		public boolean isIPSecRequest()
		{
			RadiusAttribute tunnelType = packet.getAttribute(TUNNEL_TYPE);
			byte[] data = tunnelType == null ? null : tunnelType.getAttributeData();
			// Only the last byte of the attribute data is compared with 9. In RFC 2868,
			// Tunnel-Type data is a tag byte followed by a 3-byte value, so the last byte is the
			// value's low byte.
			return data != null && data.length > 0 && data[data.length - 1] == TUNNEL_TYPE_ESP;
		}

		@Override
		public MultiValueMap<String, RadiusAttribute> getAttributes()
		{
			Map<String, List<RadiusAttribute>> attributes = new LinkedHashMap<>();
			for (RadiusAttribute attribute : packet.getAttributes())
			{
				AttributeType type = attribute.getAttributeTypeObject();
				// A type missing from the dictionary is named from its code, such as
				// "Unknown-241". Repeated attributes share one key, in packet order.
				String name = type == null ? "Unknown-" + attribute.getAttributeType() : type.getName();
				attributes.computeIfAbsent(name, k -> new LinkedList<>()).add(attribute);
			}
			return new MultiValueMapAdapter<>(attributes);
		}
	}

	/**
	 * Works in 16-byte blocks: the mask for each block is MD5 of the secret and the previous
	 * hidden block, and the request authenticator stands in for the previous block at the start. A
	 * 20-byte value is two blocks, and the mask of the second comes from hidden bytes 0 to 15, of
	 * which it uses only 4 bytes.
	 */
	static String revealPassword(byte[] hidden, String sharedSecret, byte[] requestAuthenticator)
	{
		try
		{
			byte[] plain = new byte[hidden.length];
			byte[] previous = requestAuthenticator;
			for (int offset = 0; offset < hidden.length; offset += 16)
			{
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				md5.update(sharedSecret.getBytes(StandardCharsets.UTF_8));
				md5.update(previous);
				byte[] mask = md5.digest();
				for (int i = 0; i < 16 && offset + i < hidden.length; i++)
				{
					plain[offset + i] = (byte) (hidden[offset + i] ^ mask[i]);
				}
				// The next mask chains on the hidden block, not on the revealed one, as RFC 2865
				// specifies.
				previous = Arrays.copyOfRange(hidden, offset, Math.min(offset + 16, hidden.length));
			}
			int length = plain.length;
			// Strips the zero padding that filled the last block; any zero bytes at the end of the
			// password itself are removed too.
			while (length > 0 && plain[length - 1] == 0)
			{
				length--;
			}
			return new String(plain, 0, length, StandardCharsets.UTF_8);
		} catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static void sendAcceptRadiusResponse(String msg, RadiusSession session) throws Exception
	{
		send(RadiusPacket.ACCESS_ACCEPT, msg, null, session);
		// Logged only after the send succeeds; if send throws, no audit line is written.
		Application.auditLog("Granted access to user: " + session.getUser() + "; " + session.getAdditionalLogInfo());
	}

	public static void sendRejectRadiusResponse(String msg, RadiusSession session) throws Exception
	{
		send(RadiusPacket.ACCESS_REJECT, msg, null, session);
		Application.auditLog("Denied access to user: " + session.getUser() + "; " + StringUtils.defaultString(msg));
	}

	/**
	 * The State carries the session id; an EAP peer gets the id followed by a tab.
	 */
	public static void sendChallengeRadiusResponse(String msg, RadiusSession session) throws Exception
	{
		send(RadiusPacket.ACCESS_CHALLENGE, msg, session.isEapRequestType() ? session.getId() + "\t" : session.getId(), session);
	}

	private static void send(int type, String msg, String state, RadiusSession session) throws Exception
	{
		UDPRequestEntry request = session.getUDPRequest();
		// The reply carries the request's identifier so the NAS can match it to its request.
		RadiusPacket reply = new RadiusPacket(type, request.getAttributesContainer().getRadiusPacket().getPacketIdentifier());
		if (StringUtils.isNotBlank(msg))
		{
			// 253 bytes is the most an attribute value can hold; abbreviate keeps the text within
			// that, ending it with "..." when shortened.
			reply.addAttribute(new StringAttribute(REPLY_MESSAGE, StringUtils.abbreviate(msg, 253)));
		}
		if (state != null)
		{
			// The NAS returns this State in its next Access-Request, which is how the answer is
			// matched to its session.
			reply.addAttribute(new RadiusAttribute(STATE, state.getBytes(StandardCharsets.UTF_8)));
		}
		request.getSocket().send(encodeResponse(reply, request));
		logger.debug("Sent " + reply.getPacketTypeName() + " to " + request.getSocketAddress());
	}

	/**
	 * Adds the Message-Authenticator and encodes the reply with the Response Authenticator of the
	 * request's shared secret, addressed to the NAS.
	 */
	static DatagramPacket encodeResponse(RadiusPacket reply, UDPRequestEntry request) throws Exception
	{
		SAAccessRequest accessRequest = request.getAttributesContainer().getRadiusPacket();
		// Set before encoding, because the Response Authenticator computed next covers all
		// attributes, including the Message-Authenticator.
		SARadiusPacket.createAndSetHMACAuthenticator(request.getSharedSecret(), accessRequest.getAuthenticator(), reply);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		reply.encodeResponsePacket(out, request.getSharedSecret(), accessRequest);
		byte[] data = out.toByteArray();
		// Addressed to the source address of the request.
		return new DatagramPacket(data, data.length, request.getSocketAddress());
	}
}
