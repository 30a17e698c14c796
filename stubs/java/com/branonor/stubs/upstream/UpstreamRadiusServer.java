/*
 * Stand-in for the upstream RADIUS server that proxy mode forwards to (an outside server). Built
 * on tinyradius's RadiusServer: it answers PAP Access-Requests from the users file (system
 * property upstream.users.file, default stubs/upstream-users.properties; lines user=password),
 * with the shared secret of system property upstream.secret (default upstream123), on
 * upstream.address (default 127.0.0.1) and upstream.port (default 11812).
 */
package com.branonor.stubs.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import org.tinyradius.util.RadiusServer;

public class UpstreamRadiusServer extends RadiusServer
{
	private final Properties users = new Properties();
	private final String secret;

	public UpstreamRadiusServer(String usersFile, String secret) throws IOException
	{
		try (InputStream in = Files.newInputStream(Paths.get(usersFile)))
		{
			users.load(in);
		}
		this.secret = secret;
	}

	@Override
	public String getSharedSecret(InetSocketAddress client)
	{
		return secret;
	}

	@Override
	public String getUserPassword(String userName)
	{
		return users.getProperty(userName);
	}

	public static void main(String[] args) throws Exception
	{
		UpstreamRadiusServer server = new UpstreamRadiusServer(System.getProperty("upstream.users.file", "stubs/upstream-users.properties"),
		                                                       System.getProperty("upstream.secret", "upstream123"));
		server.setListenAddress(InetAddress.getByName(System.getProperty("upstream.address", "127.0.0.1")));
		server.setAuthPort(Integer.getInteger("upstream.port", 11812));
		server.start(true, false);
		System.out.println("Upstream RADIUS stand-in listening on UDP " + server.getListenAddress().getHostAddress() + ":" + server.getAuthPort());
	}
}
