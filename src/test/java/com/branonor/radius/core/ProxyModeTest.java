/*
 * Starts an upstream RADIUS server in a child JVM on a free UDP port, then starts this server in
 * proxy mode from a temporary copy of the shipped settings, with its proxy port pointed at that
 * upstream. It checks that the upstream's accept and its reject both reach the client. The child's
 * output is read until it reports that it is listening, so no request goes out before the upstream
 * is bound. The child process is destroyed when the test ends.
 */
package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.branonor.stubs.upstream.UpstreamRadiusServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.util.RadiusClient;

/**
 * Proxy mode from a copy of the shipped settings: requests go to the upstream stand-in and its
 * replies come back to the NAS.
 */
class ProxyModeTest
{
	@Test
	void upstreamAcceptAndRejectAreRelayed() throws Exception
	{
		// Binding port 0 and closing the socket again lets the operating system pick a free port,
		// which is then passed to the upstream.
		int upstreamPort;
		try (DatagramSocket free = new DatagramSocket(0))
		{
			upstreamPort = free.getLocalPort();
		}
		// its own JVM, as in a deployment: the server's decoding hook stays out of the upstream's
		Process upstream = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
		                                      "-cp", System.getProperty("java.class.path"), "-Dupstream.port=" + upstreamPort,
		                                      UpstreamRadiusServer.class.getName()).redirectErrorStream(true).start();
		// Blocks until the upstream prints a line containing "listening" or its output ends.
		new BufferedReader(new InputStreamReader(upstream.getInputStream())).lines().filter(line -> line.contains("listening")).findFirst();

		Path dir = Files.createTempDirectory("radius-proxy-conf");
		// Each replace only changes something if the shipped file holds that exact text, for
		// example "radius.port=1812". Port 0 lets the OS choose free ports for RADIUS and the web
		// server.
		String settings = new String(Files.readAllBytes(Paths.get("conf", ServerConfig.SETTINGS_FILE_NAME)))
			.replace("radius.port=1812", "radius.port=0").replace("web.port=8080", "web.port=0")
			.replace("proxy.enabled=false", "proxy.enabled=true").replace("proxy.port=11812", "proxy.port=" + upstreamPort);
		Files.write(dir.resolve(ServerConfig.SETTINGS_FILE_NAME), settings.getBytes());
		System.setProperty(RadiusConstant.RADIUS_CONF_PATH.getName(), dir.toString());
		Application.main(new String[0]);

		RadiusClient client = new RadiusClient("127.0.0.1", "testing123");
		// The real port is read back from the bound socket because port 0 was configured.
		client.setAuthPort(ServerConfig.getInstance().getServerSocket().getLocalPort());
		client.setSocketTimeout(5000);
		try
		{
			// frank/frank-pass must be in the upstream's users file. The accept and the reject are
			// decided there and relayed back by the proxy.
			assertEquals(AccessRequest.ACCESS_ACCEPT, client.authenticate(new AccessRequest("frank", "frank-pass")).getPacketType());
			assertEquals(AccessRequest.ACCESS_REJECT, client.authenticate(new AccessRequest("frank", "wrong")).getPacketType());
		} finally
		{
			client.close();
			upstream.destroy();
		}
	}
}
