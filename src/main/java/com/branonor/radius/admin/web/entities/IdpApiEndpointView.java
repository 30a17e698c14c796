/*
 * The JSON view of an identity-provider API endpoint in the web admin.
 */
package com.branonor.radius.admin.web.entities;

import com.branonor.radius.core.IPV4Hostname;
import com.branonor.radius.core.IdPAPIEndpoint;

import org.apache.commons.lang3.StringUtils;

public class IdpApiEndpointView
{
	private Integer id;
	private String address;
	/**
	 * Defaults to an empty string rather than null, because toBusinessObject treats an empty value
	 * as "no backup" and the copying constructor maps a missing backup back to "", so an endpoint
	 * without a backup keeps that form in both directions.
	 */
	private String backupAddress = "";
	private String realm;
	private String appId;
	private String appKey;
	private boolean enabled;

	public IdpApiEndpointView()
	{
	}

	public IdpApiEndpointView(IdPAPIEndpoint endpoint)
	{
		id = endpoint.getId();
		// The address is null for an endpoint whose address was never set; the view then holds
		// null, and converting it back throws IllegalArgumentException("Address must be
		// supplied.") from IPV4Hostname.
		address = endpoint.getAddress() == null ? null : endpoint.getAddress().toString();
		backupAddress = endpoint.getBackupAddress() == null ? "" : endpoint.getBackupAddress().toString();
		realm = endpoint.getRealm();
		appId = endpoint.getAppId();
		appKey = endpoint.getAppKey();
		enabled = endpoint.isEnabled();
	}

	/**
	 * The endpoint this view describes; a bad address throws IllegalArgumentException.
	 */
	public IdPAPIEndpoint toBusinessObject()
	{
		IdPAPIEndpoint endpoint = new IdPAPIEndpoint();
		endpoint.setId(id);
		// IPV4Hostname checks the value here; its IllegalArgumentException reaches
		// APIExceptionHandler, which answers the admin request with 400 and an error body.
		endpoint.setAddress(new IPV4Hostname(address));
		// A null or empty backup becomes null, but a value of only spaces is not empty, so it is
		// passed to IPV4Hostname and fails as blank.
		endpoint.setBackupAddress(StringUtils.isEmpty(backupAddress) ? null : new IPV4Hostname(backupAddress));
		endpoint.setRealm(realm);
		endpoint.setAppId(appId);
		endpoint.setAppKey(appKey);
		endpoint.setEnabled(enabled);
		return endpoint;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public String getBackupAddress()
	{
		return backupAddress;
	}

	public void setBackupAddress(String backupAddress)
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
}
