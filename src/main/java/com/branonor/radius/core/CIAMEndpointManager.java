/*
 * Holds the CIAM endpoints loaded from the settings.
 */
package com.branonor.radius.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Single shared instance; the CopyOnWriteArrayList lets readers iterate while load rebuilds the
 * list.
 */
public class CIAMEndpointManager
{
	private static final CIAMEndpointManager instance = new CIAMEndpointManager();
	private static final String CIAM_PREFIX = "ciam.";

	private final List<CIAMEndpoint> ciamEndpoints = new CopyOnWriteArrayList<>();

	public static CIAMEndpointManager getInstance()
	{
		return instance;
	}

	void load(ServerConfig serverConfig)
	{
		// Cleared first so a reload replaces the earlier entries instead of adding to them.
		ciamEndpoints.clear();
		for (String id : serverConfig.numberedIds(CIAM_PREFIX))
		{
			CIAMEndpoint endpoint = new CIAMEndpoint();
			// Integer.valueOf throws NumberFormatException if an id is not a decimal number.
			endpoint.setId(Integer.valueOf(id));
			endpoint.setUrl(serverConfig.getProperty(CIAM_PREFIX + id + ".url"));
			// A missing setting counts as "true"; any value other than "true", in any letter case,
			// disables the endpoint.
			endpoint.setEnabled(Boolean.parseBoolean(serverConfig.getProperty(CIAM_PREFIX + id + ".enabled", "true")));
			ciamEndpoints.add(endpoint);
		}
	}

	public List<CIAMEndpoint> getEnabledCiamEndpoints()
	{
		return ciamEndpoints.stream().filter(CIAMEndpoint::isEnabled).collect(Collectors.toList());
	}
}
