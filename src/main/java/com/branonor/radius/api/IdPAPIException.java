/*
 * Failure reported by the identity provider's API.
 */
package com.branonor.radius.api;

public class IdPAPIException extends Exception
{
	public IdPAPIException(String message)
	{
		super(message);
	}
}
