/*
 * One datagram waiting for UDPRadiusProcessor: a request from a NAS or a proxied server's reply.
 * All entries share one queue, so requests and proxy replies are processed in arrival order.
 */
package com.branonor.radius.core;

import java.net.DatagramPacket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class UDPProcessingEntry
{
	private static final BlockingQueue<UDPProcessingEntry> queue = new LinkedBlockingQueue<>();

	private final DatagramPacket packetIn;

	protected UDPProcessingEntry(DatagramPacket packetIn)
	{
		this.packetIn = packetIn;
	}

	protected static void put(UDPProcessingEntry entry)
	{
		queue.add(entry);
	}

	protected static UDPProcessingEntry take() throws InterruptedException
	{
		return queue.take();
	}

	public DatagramPacket getPacketIn()
	{
		return packetIn;
	}

	/**
	 * The address replies go to: the NAS that sent the request.
	 */
	public abstract SocketAddress getSocketAddress();

	public abstract boolean isResponse();

	public abstract boolean isAccessAccept();
}
