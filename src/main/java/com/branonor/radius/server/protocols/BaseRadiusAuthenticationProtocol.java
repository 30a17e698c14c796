/*
 * The authentication protocol of an Access-Request (pap, chap, peap ...), as logged and kept on the
 * session. Only protocols that hand the server a readable password can be checked against the
 * identity provider.
 */
package com.branonor.radius.server.protocols;

import com.branonor.radius.server.SAAccessRequest;

import org.tinyradius.packet.AccessRequest;

public class BaseRadiusAuthenticationProtocol
{
	private String name;

	public BaseRadiusAuthenticationProtocol()
	{
	}

	public BaseRadiusAuthenticationProtocol(String name)
	{
		this.name = name;
	}

	/**
	 * Whether this protocol describes the request; the base protocol takes the decoded name as is.
	 */
	public boolean appliesTo(SAAccessRequest request)
	{
		return true;
	}

	public String printName()
	{
		return name;
	}

	public boolean isSupported()
	{
		return AccessRequest.AUTH_PAP.equals(name) || SAAccessRequest.AUTH_PEAP.equals(name);
	}
}
