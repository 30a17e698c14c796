/*
 * An identity provider's REST API: its address (and backup address), realm, application id and
 * key, and whether RADIUS clients may use it.
 */
package com.branonor.radius.core;

public class IdPAPIEndpoint extends IDPojo
{
	private IPV4Hostname address;
	private IPV4Hostname backupAddress;
	private String realm;
	private String appId;
	private String appKey;
	/**
	 * A newly built endpoint is disabled, so RadiusClient's fallback endpoint cannot be used.
	 */
	private boolean enabled;

	public IPV4Hostname getAddress()
	{
		return address;
	}

	public void setAddress(IPV4Hostname address)
	{
		this.address = address;
	}

	public IPV4Hostname getBackupAddress()
	{
		return backupAddress;
	}

	public void setBackupAddress(IPV4Hostname backupAddress)
	{
		this.backupAddress = backupAddress;
	}

	public String getRealm()
	{
		return realm;
	}

	public void setRealm(String realm)
	{
		this.realm = realm;
	}

	public String getAppId()
	{
		return appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	public String getAppKey()
	{
		return appKey;
	}

	public void setAppKey(String appKey)
	{
		this.appKey = appKey;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getUrl()
	{
		return "https://" + address + "/" + realm;
	}

	@Override
	public String toString()
	{
		// The id is null for an endpoint that has not had one set.
		return getId() + ": " + getUrl();
	}
}
