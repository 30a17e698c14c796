/*
 * A proxied server's reply, already encoded for the NAS, queued with the request it answers.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.SocketAddress;

import org.tinyradius.packet.RadiusPacket;

public class UDPResponseEntry extends UDPProcessingEntry
{
	/**
	 * The request whose sender receives this reply.
	 */
	private final UDPRequestEntry udpRequestEntry;
	private final int packetType;

	public UDPResponseEntry(DatagramPacket packetIn, int packetType, UDPRequestEntry udpRequestEntry)
	{
		super(packetIn);
		this.packetType = packetType;
		this.udpRequestEntry = udpRequestEntry;
	}

	public static void addResponseEntry(UDPResponseEntry entry)
	{
		put(entry);
	}

	public UDPRequestEntry getUdpRequestEntry()
	{
		return udpRequestEntry;
	}

	@Override
	public SocketAddress getSocketAddress()
	{
		// Sends the reply to the request's sender rather than to the address on packetIn.
		return udpRequestEntry.getSocketAddress();
	}

	@Override
	public boolean isResponse()
	{
		return true;
	}

	@Override
	public boolean isAccessAccept()
	{
		// Access-Reject and Access-Challenge both give false.
		return packetType == RadiusPacket.ACCESS_ACCEPT;
	}
}
