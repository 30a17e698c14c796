/*
 * An Access-Request received from a NAS, decoded with the shared secret the listener resolved for
 * it, together with the socket it came in on.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Optional;

import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;

public class UDPRequestEntry extends UDPProcessingEntry
{
	static
	{
		RadiusLibFacade.installAccessRequestBuilder();
	}

	private final String sharedSecret;
	private final DatagramSocket socket;
	private final RadiusLibFacade.AttributesContainerImpl attributesContainer;

	public UDPRequestEntry(DatagramPacket packetIn, String sharedSecret, DatagramSocket socket) throws IOException, RadiusException
	{
		// Only the received bytes are copied, so the entry keeps none of the listener's receive
		// buffer. For example, a 120-byte datagram read into a 4096-byte buffer gives a 120-byte
		// array.
		super(new DatagramPacket(Arrays.copyOf(packetIn.getData(), packetIn.getLength()), packetIn.getLength(), packetIn.getSocketAddress()));
		this.sharedSecret = sharedSecret;
		this.socket = socket;
		// A decode error or a wrong secret throws out of the constructor, so addRequestEntry never
		// queues the entry.
		RadiusPacket packet = RadiusPacket.decodeRequestPacket(new ByteArrayInputStream(getPacketIn().getData()), sharedSecret);
		if (!(packet instanceof SAAccessRequest))
		{
			throw new RadiusException("not an Access-Request: " + packet.getPacketTypeName());
		}
		attributesContainer = new RadiusLibFacade.AttributesContainerImpl((SAAccessRequest) packet);
	}

	/**
	 * The entry is queued only after it has been built and decoded.
	 */
	public static void addRequestEntry(DatagramPacket packetIn, String sharedSecret, DatagramSocket socket) throws IOException, RadiusException
	{
		put(new UDPRequestEntry(packetIn, sharedSecret, socket));
	}

	/**
	 * Returns the wider UDPProcessingEntry type because response entries go through the same
	 * inherited put. Callers tell the two apart with isResponse().
	 */
	public static UDPProcessingEntry takeRequestEntry() throws InterruptedException
	{
		return take();
	}

	public RadiusLibFacade.AttributesContainer getAttributesContainer()
	{
		return attributesContainer;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}

	public DatagramSocket getSocket()
	{
		return socket;
	}

	public String getNASIPAddressWithoutSlash()
	{
		return withoutSlash(attributesContainer.getNASIPAddress());
	}

	/**
	 * This is the datagram's sender, which can differ from the NAS-IP-Address attribute.
	 */
	public String getSourceIPAddressWithoutSlash()
	{
		return withoutSlash(((InetSocketAddress) getSocketAddress()).getAddress().toString());
	}

	private static String withoutSlash(String address)
	{
		String value = Optional.ofNullable(address).orElse("");
		return value.startsWith("/") ? value.substring(1) : value;
	}

	@Override
	public SocketAddress getSocketAddress()
	{
		return getPacketIn().getSocketAddress();
	}

	@Override
	public boolean isResponse()
	{
		return false;
	}

	@Override
	public boolean isAccessAccept()
	{
		return false;
	}
}
