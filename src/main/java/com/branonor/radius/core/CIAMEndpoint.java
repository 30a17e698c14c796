/*
 * A customer identity (CIAM) endpoint from the settings "ciam.N.url" / "ciam.N.enabled"; its ids
 * start at 2000, above those of the IdP API endpoints.
 */
package com.branonor.radius.core;

public class CIAMEndpoint extends IDPojo
{
	private String url;
	private boolean enabled;

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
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
