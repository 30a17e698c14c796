/*
 * One second factor of a user: its id at the identity provider, its type (oath, push_accept,
 * phone, email ...) and the value shown to the user (device name, masked number ...).
 */
package com.branonor.radius.api;

public class FactorInfo
{
	private final String id;
	private final String type;
	private final String value;

	public FactorInfo(String id, String type, String value)
	{
		this.id = id;
		this.type = type;
		this.value = value;
	}

	public String getId()
	{
		return id;
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}
}
