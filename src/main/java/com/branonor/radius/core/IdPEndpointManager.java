/*
 * Holds the identity-provider API endpoints loaded from the settings; the web admin edits this list
 * and ServerConfig.persistProperties writes it back.
 */
package com.branonor.radius.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class IdPEndpointManager
{
	private static final IdPEndpointManager instance = new IdPEndpointManager();

	private final List<IdPAPIEndpoint> apiEndpoints = new CopyOnWriteArrayList<>();

	public static IdPEndpointManager getInstance()
	{
		return instance;
	}

	public List<IdPAPIEndpoint> getApiEndpoints()
	{
		return apiEndpoints;
	}

	public List<IdPAPIEndpoint> getEnabledApiEndpoints()
	{
		return apiEndpoints.stream().filter(IdPAPIEndpoint::isEnabled).collect(Collectors.toList());
	}

	public IdPAPIEndpoint getApiEndpoint(Integer id)
	{
		return apiEndpoints.stream().filter(e -> e.getId().equals(id)).findAny().orElse(null);
	}
}
