/*
 * A user name and password to be checked by the identity provider.
 */
package com.branonor.radius.api;

public class ValidateUserPasswordRequest
{
	private final String userName;
	private final String password;

	public ValidateUserPasswordRequest(String userName, String password)
	{
		this.userName = userName;
		this.password = password;
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassword()
	{
		return password;
	}
}
