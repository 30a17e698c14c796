/*
 * Texts of the errors that end a session before it is authenticated.
 */
package com.branonor.radius.core.constants;

public class ErrorMessageDescriptionFactory
{
	public static String createSharedSecretOrRealmAreNotDefinedErrorMessage()
	{
		return "The shared secret or the realm of this RADIUS client are not defined.";
	}

	public static String createMoreThanOneRequestDetectedForTheSameUser()
	{
		return "More than one request detected for the same user.";
	}
}
