/*
 * Receives RADIUS datagrams on the shared server socket in a loop and queues each one through
 * UDPRequestEntry.addRequestEntry together with the shared secret that should decode it. The
 * secret is found by decoding the packet with the server default and then matching a configured
 * client by NAS-IP-Address and source address, falling back to the default. setConfiguration turns
 * the loop on only when a port is configured and a socket exists, and setActive(false) stops it by
 * closing the socket. Repeated identical errors are throttled so the loop does not flood the log.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.SAAccessRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.MultiValueMap;
import org.tinyradius.packet.RadiusPacket;

public class UDPListener extends RadiusLibFacade.AbstractUDPListener
{
    /**
     * Matches the 4096-byte maximum RADIUS packet length, so any valid packet fits in one buffer.
     */
    private static final int MAX_SIZE = 4096;
    private static final Logger logger = LoggerFactory.getLogger(UDPListener.class);
    private String sharedSecret;
    /**
     * Text of the last logged error, cleared after each successful receive so the next error is
     * always logged.
     */
    private String lastErrorStr = null;
    private long lastErrorMS = 0;

    /**
     * Window in milliseconds during which an identical error is not logged again.
     */
    private static final long EXCEPTION_REPEAT_SKIP = 60000;

    @Override
    public void run()
    {
        logger.debug("Listening on UDP socket...");

        // The socket is refreshed once before the loop, and again after an IOException, when the
        // loop takes up the new reference.
        ServerConfig.getInstance().refreshServerSocket();
        DatagramSocket serverSocket = ServerConfig.getInstance().getServerSocket();
        while (active)
        {
            DatagramPacket packetIn = new DatagramPacket(new byte[MAX_SIZE], MAX_SIZE);
            try
            {
                // Blocks until a packet arrives; closing the socket from setActive(false) makes
                // this throw, and the inactive flag then suppresses logging.
                serverSocket.receive(packetIn);
                UDPRequestEntry.addRequestEntry(packetIn, resolveSharedSecret(packetIn), serverSocket);

                lastErrorStr = null;
            }
            catch(Throwable e)
            {
                //the same error is logged at most once per EXCEPTION_REPEAT_SKIP ms
                if (active && (!e.toString().equals(lastErrorStr) || (System.currentTimeMillis() - lastErrorMS) >= EXCEPTION_REPEAT_SKIP))
                {
                    logger.trace("Radius server error", e);
                    lastErrorStr = e.toString();
                    lastErrorMS = System.currentTimeMillis();
                    // The socket is refreshed only for an IOException that passes the throttle
                    // check, so an identical IOException repeated within the window triggers no
                    // refresh.
                    if (e instanceof IOException)
                    {
                        ServerConfig.getInstance().refreshServerSocket();
                        serverSocket = ServerConfig.getInstance().getServerSocket();
                    }
                }
            }
        }
    }

    @Override
    protected void setConfiguration(Map<String, String> props)
    {
        String portKey = props.get("port");
        // The listener becomes active only when a port is configured and a server socket already
        // exists; otherwise it stays inactive.
        if (portKey != null && ServerConfig.getInstance().getServerSocket() != null)
        {
            active = true;
        }

        // The configured value is a key into stored shared secrets, not the secret itself.
        sharedSecret = ServerConfig.getInstance().getStoredSharedSecretUsingKey(props.get("sharedSecret")).printSecret();
    }


    /**
     * Volatile because the receive loop reads it while other threads change it through setActive.
     */
    private volatile boolean active = false;
    /**
     * Determine whether the server processor thread is active.
     *
     * @return true if active
     */
    @Override
    public boolean getActive()
    {
        return active;
    }

    /**
     *  Terminate the server processor thread. After the thread stops the socket
     *  will also be closed.
     *
     * @param	active	boolean flag to indicate whether the processor should be active
     */
    @Override
    public void setActive(boolean active)
    {
        // Only a transition from active to inactive closes the socket; every other call just
        // stores the flag.
        if(this.active && !active)
        {
            this.active = false;
            ServerConfig.getInstance().closeServerSocket();
        }
        else
        {
            this.active = active;
        }
    }

    public String getRadiusServerSharedSecret()
    {
        return sharedSecret;
    }

    public String resolveSharedSecret(DatagramPacket packetIn)
    {
        ByteArrayInputStream in = new ByteArrayInputStream(packetIn.getData());
        try
        {
            // The packet is first decoded with the server-wide secret so its attributes can
            // identify the sending client.
            RadiusPacket radiusPacket = SAAccessRequest.decodeRequestPacket(in, getRadiusServerSharedSecret());
            return resolveSharedSecret(radiusPacket, (InetSocketAddress) packetIn.getSocketAddress());
        }
        catch(Exception e)
        {
            // Any failure while decoding or resolving the client falls back to the server-wide
            // secret.
            return getRadiusServerSharedSecret();
        }
    }

    public String resolveSharedSecret(RadiusPacket radiusPacket, InetSocketAddress inetSocketAddress)
    {
        RadiusLibFacade.AttributesContainerImpl attributesContainer = new RadiusLibFacade.AttributesContainerImpl((SAAccessRequest)radiusPacket);

        String nasIP = getValueOrEmptyWithoutSlash(attributesContainer.getNASIPAddress());
        String sourceIP = getValueOrEmptyWithoutSlash(inetSocketAddress.getAddress().toString());
        MultiValueMap<String,?> attributes = attributesContainer.getAttributes();
        RadiusClient radiusClient = RadiusClientManager.getInstance().getClient(nasIP, sourceIP, attributes);

        // Without a matching client, or when the client supplies none, the server-wide secret is
        // used.
        return radiusClient != null ?
                radiusClient.printUnmaskedSharedSecretOrDefault(getRadiusServerSharedSecret()) : getRadiusServerSharedSecret();
    }

    private String getValueOrEmptyWithoutSlash(String value)
    {
        // A null value becomes "" and one leading slash, as in the "/address" form that
        // InetAddress.toString produces without a host name, is removed.
        String nonNullValue = Optional.ofNullable(value).orElse("");

        if (nonNullValue.startsWith("/"))
        {
            nonNullValue = nonNullValue.substring(1);
        }

        return nonNullValue;
    }
}
