package com.branonor.radius.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.branonor.radius.admin.web.APIController;
import com.branonor.radius.admin.web.APIExceptionHandler;
import com.branonor.stubs.idp.FileIdPAuthApiAccess;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;

/**
 * Starts the server as Application.main does, from a copy of the shipped settings on free ports,
 * and sends it Access-Requests.
 */
class RadiusServerTest
{
	/**
	 * Set in start() and again after the listener's socket is replaced; every send reads it.
	 */
	private static int port;

	@BeforeAll
	static void start() throws Exception
	{
		// The shipped conf settings are copied to a temporary directory with the RADIUS and web
		// ports set to 0. The config path property is set before Application.main so that the
		// server loads the copy and not conf itself.
		Path dir = Files.createTempDirectory("radius-conf");
		String settings = new String(Files.readAllBytes(Paths.get("conf", ServerConfig.SETTINGS_FILE_NAME)))
			.replace("radius.port=1812", "radius.port=0").replace("web.port=8080", "web.port=0");
		Files.write(dir.resolve(ServerConfig.SETTINGS_FILE_NAME), settings.getBytes());
		System.setProperty(RadiusConstant.RADIUS_CONF_PATH.getName(), dir.toString());
		Application.main(new String[0]);
		port = ServerConfig.getInstance().getServerSocket().getLocalPort();
	}

	/**
	 * An empty password leaves User-Password out entirely, for the rounds that ask without one.
	 * Attribute 24 is State: passing a challenge's State ties this request to that earlier round.
	 */
	private static RadiusPacket send(String nasIp, String user, String password, byte[] state, String secret) throws Exception
	{
		AccessRequest request = new AccessRequest();
		request.setUserName(user);
		if (!password.isEmpty())
		{
			request.setUserPassword(password);
		}
		request.setAuthProtocol(AccessRequest.AUTH_PAP);
		request.addAttribute("NAS-IP-Address", nasIp);
		if (state != null)
		{
			request.addAttribute(new RadiusAttribute(24, state));
		}
		return send(request, secret);
	}

	/**
	 * Opens a new client for each call and closes it afterwards. authenticate throws when no valid
	 * reply arrives within 3 s, rather than returning a packet.
	 */
	private static RadiusPacket send(AccessRequest request, String secret) throws Exception
	{
		RadiusClient client = new RadiusClient("127.0.0.1", secret);
		client.setAuthPort(port);
		client.setSocketTimeout(3000);
		try
		{
			return client.authenticate(request);
		} finally
		{
			client.close();
		}
	}

	/**
	 * Always uses the testing123 secret. A null challenge sends no State.
	 */
	private static RadiusPacket send(String nasIp, String user, String password, RadiusPacket challenge) throws Exception
	{
		byte[] state = challenge == null ? null : challenge.getAttribute(24).getAttributeData();
		return send(nasIp, user, password, state, "testing123");
	}

	@Test
	void passwordFlowAcceptsTheRightPasswordAndRejectsOthers() throws Exception
	{
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("127.0.0.1", "alice", "alice-pass", null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_REJECT, send("127.0.0.1", "alice", "wrong", null).getPacketType());
		// The slash in the name gets a reject even though the password is right.
		assertEquals(RadiusPacket.ACCESS_REJECT, send("127.0.0.1", "al/ice", "alice-pass", null).getPacketType());
		// With a wrong shared secret the client gets no reply it accepts, so the test expects an
		// exception, not an Access-Reject.
		assertThrows(Exception.class, () -> send("127.0.0.1", "alice", "alice-pass", null, "wrong"));
		// CHAP without CHAP-Challenge (the Request Authenticator is the challenge) is still CHAP
		AccessRequest chap = new AccessRequest();
		chap.setUserName("alice");
		chap.setAuthProtocol(AccessRequest.AUTH_CHAP);
		// CHAP-Password (type 3) is 17 zero bytes: one identifier byte plus a 16-byte response
		// that does not match the password.
		chap.addAttribute(new RadiusAttribute(3, new byte[17]));
		chap.addAttribute("NAS-IP-Address", "127.0.0.1");
		assertEquals(RadiusPacket.ACCESS_REJECT, send(chap, "testing123").getPacketType());
	}

	@Test
	void listenerGoesOnWithTheRefreshedSocketAfterAReceiveError() throws Exception
	{
		DatagramSocket closed = ServerConfig.getInstance().getServerSocket();
		ServerConfig.getInstance().closeServerSocket();
		// Closing the socket makes the listener's receive fail. The loop polls up to 300 × 10 ms =
		// 3 s until ServerConfig holds a different socket, then sends on that socket's port.
		for (int i = 0; i < 300 && ServerConfig.getInstance().getServerSocket() == closed; i++)
		{
			Thread.sleep(10);
		}
		port = ServerConfig.getInstance().getServerSocket().getLocalPort();
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("127.0.0.1", "alice", "alice-pass", null).getPacketType());
	}

	@Test
	void unknownClientAddressIsRejected() throws Exception
	{
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.2")))
		{
			RadiusClient client = new RadiusClient("127.0.0.1", "testing123")
			{
				@Override
				protected DatagramSocket getSocket()
				{
					return socket;
				}
			};
			client.setAuthPort(port);
			client.setSocketTimeout(3000);
			AccessRequest request = new AccessRequest("alice", "alice-pass");
			request.addAttribute("NAS-IP-Address", "198.51.100.1");
			assertEquals(RadiusPacket.ACCESS_REJECT, client.authenticate(request).getPacketType());
		}
	}

	@Test
	void passwordThenPasscodeChallenges() throws Exception
	{
		RadiusPacket challenge = send("192.0.2.6", "dave", "dave-pass", null);
		assertEquals(RadiusPacket.ACCESS_CHALLENGE, challenge.getPacketType());
		// The secret must match dave's oathSecret in the users file. The passcode is computed for
		// the current time.
		String passcode = FileIdPAuthApiAccess.totp("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", System.currentTimeMillis());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.6", "dave", passcode, challenge).getPacketType());
		challenge = send("192.0.2.6", "dave", "dave-pass", null);
		assertEquals(RadiusPacket.ACCESS_REJECT, send("192.0.2.6", "dave", "000000", challenge).getPacketType());
	}

	@Test
	void passwordTotpPairStartsAgainWithThePasswordAfterThePasscodeRound() throws Exception
	{
		// No State is ever sent here, yet rounds alternate: password, then passcode. 000000 fails
		// the passcode round, the next request is again read as the password, and after the right
		// passcode the password starts a new pair.
		String passcode = FileIdPAuthApiAccess.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.12", "alice", "alice-pass", null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_REJECT, send("192.0.2.12", "alice", "000000", null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.12", "alice", "alice-pass", null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.12", "alice", passcode, null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.12", "alice", "alice-pass", null).getPacketType());
	}

	@Test
	void pinOtpAndTotpOnly() throws Exception
	{
		String passcode = FileIdPAuthApiAccess.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.11", "alice", "1234" + passcode, null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_REJECT, send("192.0.2.11", "alice", "9999" + passcode, null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.4", "alice", passcode, null).getPacketType());
	}

	@Test
	void pushToAcceptWithOneOrSeveralDevices() throws Exception
	{
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.3", "alice", "alice-pass", null).getPacketType());
		RadiusPacket select = send("192.0.2.3", "bob", "bob-pass", null);
		assertEquals(RadiusPacket.ACCESS_CHALLENGE, select.getPacketType());
		assertEquals(RadiusPacket.ACCESS_CHALLENGE, send("192.0.2.3", "bob", "7", select).getPacketType());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.3", "bob", "2", select).getPacketType());
		assertEquals(RadiusPacket.ACCESS_REJECT, send("192.0.2.10", "carol", "", null).getPacketType());
	}

	@Test
	void secondFactorSelectionThenPassword() throws Exception
	{
		// Sending no password gets a challenge listing the second factors. Answer 1 chooses a
		// factor that then takes the TOTP, which earns a password challenge, and the password ends
		// the exchange. Each reply carries the previous State.
		RadiusPacket types = send("192.0.2.9", "alice", "", null);
		assertEquals(RadiusPacket.ACCESS_CHALLENGE, types.getPacketType());
		RadiusPacket passcode = send("192.0.2.9", "alice", "1", types);
		assertEquals(RadiusPacket.ACCESS_CHALLENGE, passcode.getPacketType());
		String otp = FileIdPAuthApiAccess.totp("JBSWY3DPEHPK3PXP", System.currentTimeMillis());
		RadiusPacket password = send("192.0.2.9", "alice", otp, passcode);
		assertEquals(RadiusPacket.ACCESS_CHALLENGE, password.getPacketType());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.9", "alice", "alice-pass", password).getPacketType());
	}

	@Test
	void yubicoOtpIsSingleUseAndBiometricAsksTheDevice() throws Exception
	{
		String token = "ccccccfhhvju" + "cbdefghijklnrtuv".repeat(2);
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.13", "dave", token, null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_REJECT, send("192.0.2.13", "dave", token, null).getPacketType());
		assertEquals(RadiusPacket.ACCESS_ACCEPT, send("192.0.2.16", "dave", "", null).getPacketType());
	}

	@Test
	void webAdminAddsReadsAndDeletesEndpoints() throws Exception
	{
		// A standalone MockMvc wraps a new controller with the exception handler. The first new
		// endpoint is expected to get id 2, and one endpoint is expected to remain after deleting
		// it. The saved settings file is read back to check that endpoint.2.address was written.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new APIController()).setControllerAdvice(new APIExceptionHandler()).build();
		mvc.perform(post("/api/endpoint").contentType(MediaType.APPLICATION_JSON)
		                                 .content("{\"address\":\"idp2.example.org:8443\",\"realm\":\"r2\",\"enabled\":true}"))
		   .andExpect(status().isOk()).andExpect(jsonPath("$.id").value(2));
		Properties saved = new Properties();
		try (InputStream in = Files.newInputStream(ServerConfig.defaultSettingsFile().toPath()))
		{
			saved.load(in);
		}
		assertEquals(true, saved.getProperty("endpoint.2.address").startsWith("idp2"));
		mvc.perform(get("/api/endpoint/2")).andExpect(jsonPath("$.realm").value("r2"));
		// An address containing a space and "!" is answered with 400.
		mvc.perform(post("/api/endpoint").contentType(MediaType.APPLICATION_JSON).content("{\"address\":\"bad host!\"}"))
		   .andExpect(status().isBadRequest());
		mvc.perform(delete("/api/endpoint/2")).andExpect(status().isOk());
		mvc.perform(get("/api/endpoint")).andExpect(jsonPath("$.length()").value(1));
	}
}
