/*
 * Base for configuration objects identified by a number.
 */
package com.branonor.radius.core;

public class IDPojo
{
	private Integer id;

	public Integer getId()
	{
		return id;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}
}
