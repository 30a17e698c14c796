/*
 * A NAS allowed to send requests, from the settings "client.N.*": its address (NAS-IP-Address or
 * source address), the key of its stored shared secret, its AuthFlow, its
 * identity-provider endpoint and the attribute that carries the end user's IP address.
 */
package com.branonor.radius.core;

import org.apache.commons.lang3.StringUtils;

public class RadiusClient extends IDPojo
{
	private String address;
	private String sharedSecretKey;
	private AuthFlow flow;
	private Integer endpointId;
	private String ipRadiusAttribute;

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setSharedSecretKey(String sharedSecretKey)
	{
		this.sharedSecretKey = sharedSecretKey;
	}

	public AuthFlow getFlow()
	{
		return flow;
	}

	public void setFlow(AuthFlow flow)
	{
		this.flow = flow;
	}

	public void setEndpointId(Integer endpointId)
	{
		this.endpointId = endpointId;
	}

	public String getIpRadiusAttribute()
	{
		return ipRadiusAttribute;
	}

	public void setIpRadiusAttribute(String ipRadiusAttribute)
	{
		this.ipRadiusAttribute = ipRadiusAttribute;
	}

	/**
	 * The address sessions of this client are keyed on: the NAS-IP-Address, or the source address
	 * when the NAS sent none.
	 */
	public String resolveClientAddress(String nasIP, String sourceIP)
	{
		return StringUtils.isBlank(nasIP) ? sourceIP : nasIP;
	}

	public String printUnmaskedSharedSecretOrDefault(String defaultSecret)
	{
		String secret = sharedSecretKey == null ? null : ServerConfig.getInstance().getStoredSharedSecretUsingKey(sharedSecretKey).printSecret();
		return StringUtils.isEmpty(secret) ? defaultSecret : secret;
	}

	/**
	 * The configured endpoint; an unknown one gives a disabled endpoint, so the request is
	 * rejected.
	 */
	public IdPAPIEndpoint getIdPAPIEndpoint()
	{
		IdPAPIEndpoint endpoint = endpointId == null ? null : IdPEndpointManager.getInstance().getApiEndpoint(endpointId);
		return endpoint != null ? endpoint : new IdPAPIEndpoint();
	}
}
