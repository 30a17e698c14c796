/*
 * A host name or IPv4 address with an optional port, as "host" or "host:port". A value that is
 * neither throws IllegalArgumentException.
 */
package com.branonor.radius.core;

import java.util.regex.Pattern;

public class IPV4Hostname
{
	private static final Pattern IPV4 = Pattern.compile("^((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)$");
	/**
	 * Accepts dot-separated labels of 1 to 63 letters, digits or hyphens, with no hyphen at either
	 * end of a label, and 1 to 253 characters in all.
	 */
	private static final Pattern HOSTNAME = Pattern.compile("^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$");

	private final String host;
	private final Integer port;

	public IPV4Hostname(String value)
	{
		if (value == null || value.isBlank())
		{
			throw new IllegalArgumentException("Address must be supplied.");
		}
		String[] parts = value.trim().split(":", -1);
		if (parts.length > 2 || !(IPV4.matcher(parts[0]).matches() || (HOSTNAME.matcher(parts[0]).matches() && !parts[0].matches("[\\d.]+"))))
		{
			throw new IllegalArgumentException("Invalid host name or IPv4 address: " + value);
		}
		host = parts[0];
		if (parts.length == 2)
		{
			try
			{
				port = Integer.valueOf(parts[1]);
			} catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("Invalid port in address: " + value);
			}
			// For example, "host:0" and "host:70000" parse as numbers but fall outside 1 to 65535.
			if (port < 1 || port > 65535)
			{
				throw new IllegalArgumentException("Invalid port in address: " + value);
			}
		} else
		{
			port = null;
		}
	}

	public String getHost()
	{
		return host;
	}

	public Integer getPort()
	{
		return port;
	}

	@Override
	public String toString()
	{
		// Gives the same "host" or "host:port" form that the constructor accepts.
		return port == null ? host : host + ":" + port;
	}
}
