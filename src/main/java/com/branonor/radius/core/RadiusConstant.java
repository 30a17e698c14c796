/*
 * Names of the system properties the server reads.
 */
package com.branonor.radius.core;

public enum RadiusConstant
{
	RADIUS_CONF_PATH("radius.conf.path");

	private final String name;

	RadiusConstant(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
