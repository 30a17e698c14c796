/*
 * The server's settings, loaded from a properties file (conf/radius.properties by default): the
 * RADIUS port and socket, stored shared secrets, RADIUS clients, identity-provider endpoints, the
 * API implementation class, PIN length, last-2FA use, the session restart limit, the web port and
 * proxy mode with its upstream server. persistProperties writes the endpoints back to that file.
 */
package com.branonor.radius.core;

import com.branonor.radius.server.exceptions.SACertificateException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusClient;

/**
 * Only one instance is held at a time, and each load replaces it; getInstance loads the default
 * file on first use, so accessors read whatever file was loaded last.
 */
public class ServerConfig
{
	private static final Logger logger = LoggerFactory.getLogger(ServerConfig.class);
	public static final String SETTINGS_FILE_NAME = "radius.properties";
	private static final String ENDPOINT_PREFIX = "endpoint.";
	/**
	 * These are the RADIUS attribute type codes for User-Name, User-Password and
	 * Message-Authenticator; createUpstreamRequest leaves these three out of what it copies.
	 */
	private static final int USER_NAME = 1;
	private static final int USER_PASSWORD = 2;
	private static final int MESSAGE_AUTHENTICATOR = 80;

	/**
	 * Each load replaces this whole object, so a caller that kept the old one keeps reading the
	 * old properties and socket.
	 */
	private static ServerConfig instance;

	private final File file;
	private final Properties properties;
	/**
	 * Opened by refreshServerSocket and closed by closeServerSocket; a new instance from load
	 * starts with no socket.
	 */
	private DatagramSocket serverSocket;
	/**
	 * Runs each request that processProxyRequest forwards off the caller's thread; a cached pool
	 * adds threads while forwards overlap.
	 */
	private final ExecutorService proxyExecutor = Executors.newCachedThreadPool();

	/**
	 * A secret stored in the settings under "secret.<key>"; settings elsewhere name only the key.
	 */
	public static class StoredSharedSecret
	{
		private final String secret;

		public StoredSharedSecret(String secret)
		{
			this.secret = secret;
		}

		/**
		 * Returns the secret as stored; processProxyRequest hands it to the upstream client.
		 */
		public String printSecret()
		{
			return secret;
		}
	}

	/**
	 * Private, so instances come only from load, which also rebuilds the endpoint, client and CIAM
	 * managers.
	 */
	private ServerConfig(File file, Properties properties)
	{
		this.file = file;
		this.properties = properties;
	}

	/**
	 * The directory comes from the system property named by RADIUS_CONF_PATH, else the relative
	 * "conf", giving conf/radius.properties under the working directory.
	 */
	public static File defaultSettingsFile()
	{
		String confPath = Optional.ofNullable(System.getProperty(RadiusConstant.RADIUS_CONF_PATH.getName())).orElse("conf");
		return new File(confPath, SETTINGS_FILE_NAME);
	}

	/**
	 * Loads the settings file and makes it the server's configuration, with its clients and
	 * endpoints.
	 */
	public static synchronized ServerConfig load(File file) throws IOException
	{
		Properties properties = new Properties();
		// A missing or unreadable file throws here, before the current instance is touched, so a
		// failed reload leaves the old settings and socket in place.
		try (InputStream in = Files.newInputStream(file.toPath()))
		{
			properties.load(in);
		}
		// The old socket is closed before the new config takes over; nothing binds again until
		// refreshServerSocket is called.
		if (instance != null)
		{
			instance.closeServerSocket();
		}
		instance = new ServerConfig(file, properties);
		// The list is cleared and rebuilt from the endpoint.N.* keys in ascending N, so endpoints
		// held only in memory are dropped.
		IdPEndpointManager.getInstance().getApiEndpoints().clear();
		for (String id : instance.numberedIds(ENDPOINT_PREFIX))
		{
			IdPEndpointManager.getInstance().getApiEndpoints().add(instance.readEndpoint(Integer.valueOf(id)));
		}
		// The managers load after instance is set, and each is passed the new config.
		RadiusClientManager.getInstance().load(instance);
		CIAMEndpointManager.getInstance().load(instance);
		return instance;
	}

	/**
	 * If reading fails, instance stays null and the IOException becomes an IllegalStateException;
	 * the next call tries the file again.
	 */
	public static synchronized ServerConfig getInstance()
	{
		if (instance == null)
		{
			try
			{
				load(defaultSettingsFile());
			} catch (IOException e)
			{
				throw new IllegalStateException("Cannot read settings " + defaultSettingsFile(), e);
			}
		}
		return instance;
	}

	/**
	 * The ids N of the keys "<prefix>N.<field>", in ascending order.
	 */
	java.util.SortedSet<String> numberedIds(String prefix)
	{
		// Ids compare as numbers, so 10 sorts after 9 and not after 1, and "01" and "1" count as
		// one id; an id that is not a number throws NumberFormatException.
		java.util.SortedSet<String> ids = new java.util.TreeSet<>((a, b) -> Integer.valueOf(a).compareTo(Integer.valueOf(b)));
		for (String key : properties.stringPropertyNames())
		{
			// A dot must follow at least one character after the prefix: "endpoint.12.realm"
			// yields 12 (the dot at index 11 > 9), while "endpoint.3" and "endpoint..address" are
			// skipped.
			if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > prefix.length())
			{
				ids.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
			}
		}
		return ids;
	}

	/**
	 * Returns null for a missing key.
	 */
	String getProperty(String key)
	{
		return properties.getProperty(key);
	}

	String getProperty(String key, String defaultValue)
	{
		return properties.getProperty(key, defaultValue);
	}

	/**
	 * An empty or missing backupAddress means no backup, enabled defaults to true, and realm,
	 * appId and appKey stay null when absent.
	 */
	private IdPAPIEndpoint readEndpoint(Integer id)
	{
		String prefix = ENDPOINT_PREFIX + id + ".";
		IdPAPIEndpoint endpoint = new IdPAPIEndpoint();
		endpoint.setId(id);
		endpoint.setAddress(new IPV4Hostname(getProperty(prefix + "address")));
		String backupAddress = getProperty(prefix + "backupAddress", "");
		endpoint.setBackupAddress(backupAddress.isEmpty() ? null : new IPV4Hostname(backupAddress));
		endpoint.setRealm(getProperty(prefix + "realm"));
		endpoint.setAppId(getProperty(prefix + "appId"));
		endpoint.setAppKey(getProperty(prefix + "appKey"));
		endpoint.setEnabled(Boolean.parseBoolean(getProperty(prefix + "enabled", "true")));
		return endpoint;
	}

	/**
	 * Writes the endpoints held by IdPEndpointManager back to the settings file, numbering new
	 * ones after the highest id.
	 */
	public synchronized void persistProperties() throws SACertificateException, CloneNotSupportedException
	{
		// Example: endpoint ids 1, 4 and null give nextId 5, so the unnumbered endpoint becomes
		// endpoint 5; with no numbered ids it becomes 1.
		int nextId = IdPEndpointManager.getInstance().getApiEndpoints().stream()
		                               .map(IdPAPIEndpoint::getId).filter(id -> id != null).max(Integer::compare).orElse(0) + 1;
		// The loop works on a copy, so the live properties change only after the file is written;
		// a failed check or write leaves them unchanged.
		Properties updated = (Properties) properties.clone();
		// All endpoint keys are dropped first, so an endpoint removed from the manager also
		// disappears from the file.
		updated.keySet().removeIf(key -> key.toString().startsWith(ENDPOINT_PREFIX));
		for (IdPAPIEndpoint endpoint : IdPEndpointManager.getInstance().getApiEndpoints())
		{
			if (endpoint.getAddress() == null)
			{
				// By the time this throws, earlier endpoints may already have new ids, but nothing
				// is written.
				throw new IllegalArgumentException("Address must be supplied.");
			}
			if (endpoint.getId() == null)
			{
				endpoint.setId(nextId++);
			}
			String prefix = ENDPOINT_PREFIX + endpoint.getId() + ".";
			updated.setProperty(prefix + "address", endpoint.getAddress().toString());
			// A missing backup is written as an empty string, which readEndpoint turns back into
			// no backup.
			updated.setProperty(prefix + "backupAddress", endpoint.getBackupAddress() == null ? "" : endpoint.getBackupAddress().toString());
			updated.setProperty(prefix + "realm", StringUtils.defaultString(endpoint.getRealm()));
			updated.setProperty(prefix + "appId", StringUtils.defaultString(endpoint.getAppId()));
			updated.setProperty(prefix + "appKey", StringUtils.defaultString(endpoint.getAppKey()));
			updated.setProperty(prefix + "enabled", String.valueOf(endpoint.isEnabled()));
		}
		try (OutputStream out = Files.newOutputStream(file.toPath()))
		{
			// Properties.store rewrites the whole file from the copy, so the original file's own
			// comments and key order are lost.
			updated.store(out, "RADIUS server settings");
		} catch (IOException e)
		{
			// The IOException is wrapped in SACertificateException, the exception type this method
			// declares.
			throw new SACertificateException("Cannot write settings " + file, e);
		}
		// The live properties are replaced in place, so this object sees the written values
		// without a reload.
		properties.clear();
		properties.putAll(updated);
	}

	public StoredSharedSecret getStoredSharedSecretUsingKey(String key)
	{
		// If the key or its secret is missing, the result is an empty secret plus a warning, never
		// null.
		String secret = key == null ? null : getProperty("secret." + key);
		if (secret == null)
		{
			logger.warn("No shared secret is stored under the key " + key);
		}
		return new StoredSharedSecret(StringUtils.defaultString(secret));
	}

	/**
	 * The key that prefixes values ApplianceAuthenticator encrypts with AES.
	 */
	public static String getServerConfigKey()
	{
		return getInstance().getProperty("server.config.key", "serverConfigKey");
	}

	/**
	 * Values are null when the keys are absent; unlike getRadiusPort, no default applies here.
	 */
	public Map<String, String> getListenerConfiguration()
	{
		Map<String, String> props = new HashMap<>();
		props.put("port", getProperty("radius.port"));
		props.put("sharedSecret", getProperty("radius.sharedSecret"));
		return props;
	}

	public int getRadiusPort()
	{
		// Defaults to 1812, the standard RADIUS authentication port; a value that is not a number
		// throws NumberFormatException.
		return Integer.parseInt(getProperty("radius.port", "1812"));
	}

	public int getWebPort()
	{
		return Integer.parseInt(getProperty("web.port", "8080"));
	}

	/**
	 * Returns null until refreshServerSocket succeeds, and a closed socket after
	 * closeServerSocket.
	 */
	public synchronized DatagramSocket getServerSocket()
	{
		return serverSocket;
	}

	/**
	 * Opens the RADIUS socket on the configured address and port unless one is open already.
	 */
	public synchronized void refreshServerSocket()
	{
		// Only a closed socket or a missing one leads to a new bind, so calling this after
		// closeServerSocket reopens the socket.
		if (serverSocket != null && !serverSocket.isClosed())
		{
			return;
		}
		try
		{
			serverSocket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(getProperty("radius.address", "0.0.0.0")), getRadiusPort()));
			logger.info("RADIUS server listening on UDP " + serverSocket.getLocalSocketAddress());
		} catch (IOException e)
		{
			// A bind failure is only logged, and serverSocket keeps its previous value, which may
			// be null or closed.
			logger.error("Cannot open the RADIUS socket on port " + getRadiusPort(), e);
		}
	}

	/**
	 * Leaves the field set, so refreshServerSocket sees isClosed and opens a new socket.
	 */
	public synchronized void closeServerSocket()
	{
		if (serverSocket != null)
		{
			serverSocket.close();
		}
	}

	public String getApiImplClassName()
	{
		return getProperty("api.impl.class");
	}

	public int getPinLength()
	{
		return Integer.parseInt(getProperty("pin.length", "4"));
	}

	public int getSessionRetryLimit()
	{
		// RadiusSession.isExceededOnRestarts tests counter > limit, so the default 3 allows a
		// counter of 3 and is exceeded at 4.
		return Integer.parseInt(getProperty("radius.session.retry.limit", "3"));
	}

	public boolean shouldUseLast2FA()
	{
		return Boolean.parseBoolean(getProperty("last2fa.use", "false"));
	}

	/**
	 * When true, notifyAuthenticationSuccess stores the selected factor type, plus ":" and the
	 * last value if one is set, under last2FAField.
	 */
	public boolean shouldUpdateLast2FA()
	{
		return Boolean.parseBoolean(getProperty("last2fa.update", "false"));
	}

	public String last2FAField()
	{
		return getProperty("last2fa.field", "last2fa");
	}

	public boolean isProxy()
	{
		// Only when this is true does getRadiusResponseHandler route a stored upstream reply
		// through the flow's proxy handler.
		return Boolean.parseBoolean(getProperty("proxy.enabled", "false"));
	}

	/**
	 * Forwards the request to the upstream RADIUS server with the upstream's secret, on a worker
	 * thread; the reply, or the failure, goes to the listener.
	 */
	public void processProxyRequest(UDPRequestEntry udpRequestEntry, UDPProcessingProxyResponseListener listener)
	{
		proxyExecutor.execute(() -> {
			// A new upstream client is made for each request on the worker thread;
			// proxy.sharedSecret holds a key whose secret is read from secret.<key>.
			RadiusClient upstream = new RadiusClient(getProperty("proxy.address"),
			                                         getStoredSharedSecretUsingKey(getProperty("proxy.sharedSecret")).printSecret());
			upstream.setAuthPort(Integer.parseInt(getProperty("proxy.port", "1812")));
			try
			{
				// This setting is inside the try, so a bad timeout value is reported through
				// onFailure.
				upstream.setSocketTimeout(Integer.parseInt(getProperty("proxy.timeout", "3000")));
				RadiusPacket reply = upstream.authenticate(createUpstreamRequest(udpRequestEntry));
				// onResponse also runs inside the try, so an exception it throws is reported
				// through onFailure.
				listener.onResponse(udpRequestEntry, reply);
			} catch (Exception e)
			{
				listener.onFailure(udpRequestEntry, e);
			} finally
			{
				// The upstream client is closed whether the exchange succeeded or failed.
				upstream.close();
			}
		});
	}

	private AccessRequest createUpstreamRequest(UDPRequestEntry udpRequestEntry)
	{
		RadiusLibFacade.AttributesContainer request = udpRequestEntry.getAttributesContainer();
		// The password is read with the NAS's shared secret and passed in plain form, so the
		// library encodes it again with the upstream secret when the request is sent.
		AccessRequest upstreamRequest = new AccessRequest(request.getUserName(), request.getPassword(udpRequestEntry.getSharedSecret()));
		for (Object attribute : request.getRadiusPacket().getAttributes())
		{
			int type = ((RadiusAttribute) attribute).getAttributeType();
			// The name and password are already set by the constructor, and a
			// Message-Authenticator is an HMAC keyed with the NAS's secret, so it would not check
			// out upstream; every other attribute is copied unchanged.
			if (type != USER_NAME && type != USER_PASSWORD && type != MESSAGE_AUTHENTICATOR)
			{
				upstreamRequest.addAttribute((RadiusAttribute) attribute);
			}
		}
		return upstreamRequest;
	}
}
