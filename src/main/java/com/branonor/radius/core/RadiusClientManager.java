/*
 * The RADIUS clients from the settings, found by NAS-IP-Address, then by source address.
 */
package com.branonor.radius.core;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A single shared list of clients; load rebuilds it from the numbered "client." settings.
 */
public class RadiusClientManager
{
	private static final RadiusClientManager instance = new RadiusClientManager();
	private static final String CLIENT_PREFIX = "client.";

	private final List<RadiusClient> clients = new CopyOnWriteArrayList<>();

	public static RadiusClientManager getInstance()
	{
		return instance;
	}

	void load(ServerConfig serverConfig)
	{
		clients.clear();
		for (String id : serverConfig.numberedIds(CLIENT_PREFIX))
		{
			String prefix = CLIENT_PREFIX + id + ".";
			RadiusClient client = new RadiusClient();
			client.setId(Integer.valueOf(id));
			client.setAddress(serverConfig.getProperty(prefix + "address"));
			client.setSharedSecretKey(serverConfig.getProperty(prefix + "sharedSecret"));
			// When the flow setting is missing, PASSWORD is used; a name that is not an AuthFlow
			// constant makes valueOf throw IllegalArgumentException, which stops the load and
			// leaves only the clients added before it.
			client.setFlow(AuthFlow.valueOf(serverConfig.getProperty(prefix + "flow", AuthFlow.PASSWORD.name())));
			String endpoint = serverConfig.getProperty(prefix + "endpoint");
			// A missing endpoint setting leaves the id null, and RadiusClient then falls back to a
			// disabled endpoint.
			client.setEndpointId(endpoint == null ? null : Integer.valueOf(endpoint));
			client.setIpRadiusAttribute(serverConfig.getProperty(prefix + "ipAttribute"));
			clients.add(client);
		}
	}

	public List<RadiusClient> getClients()
	{
		return clients;
	}

	/**
	 * The listener's form; the request's attributes don't take part in the match.
	 */
	public RadiusClient getClient(String nasIP, String sourceIP, Map<String, ? extends List<?>> attributes)
	{
		return getClient(nasIP, sourceIP);
	}

	public RadiusClient getClient(String nasIP, String sourceIP)
	{
		for (String address : new String[] { nasIP, sourceIP })
		{
			for (RadiusClient client : clients)
			{
				// Null or empty addresses are skipped; the match is an exact string comparison,
				// and when two clients share an address, the first in load order wins.
				if (address != null && !address.isEmpty() && address.equals(client.getAddress()))
				{
					return client;
				}
			}
		}
		// No client matched either address.
		return null;
	}
}
