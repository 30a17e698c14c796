/*
 * Finds the protocol of a request: the first of the given protocol classes that applies to it,
 * else the base protocol named after the request's decoded protocol.
 */
package com.branonor.radius.server.protocols;

import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.server.SAAccessRequest;

import java.util.Arrays;
import java.util.List;

public class RadiusAuthenticationProtocolDecoder
{
	private final List<Class<? extends BaseRadiusAuthenticationProtocol>> protocols;

	@SafeVarargs
	public RadiusAuthenticationProtocolDecoder(Class<? extends BaseRadiusAuthenticationProtocol>... protocols)
	{
		this.protocols = Arrays.asList(protocols);
	}

	public BaseRadiusAuthenticationProtocol decode(SAAccessRequest request, RadiusClient radiusClient)
	{
		for (Class<? extends BaseRadiusAuthenticationProtocol> protocolClass : protocols)
		{
			try
			{
				BaseRadiusAuthenticationProtocol protocol = protocolClass.getConstructor().newInstance();
				if (protocol.appliesTo(request))
				{
					return protocol;
				}
			} catch (ReflectiveOperationException e)
			{
				throw new IllegalStateException("Cannot create protocol " + protocolClass.getName(), e);
			}
		}
		return new BaseRadiusAuthenticationProtocol(request.getAuthProtocol());
	}
}
