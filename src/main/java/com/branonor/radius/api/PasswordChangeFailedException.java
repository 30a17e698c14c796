/*
 * Thrown when the identity provider refuses a password change.
 */
package com.branonor.radius.api;

public class PasswordChangeFailedException extends Exception
{
	public PasswordChangeFailedException(String message)
	{
		super(message);
	}
}
