/*
 * Failure while encrypting, decrypting or storing with the server's certificates.
 */
package com.branonor.radius.server.exceptions;

public class SACertificateException extends Exception
{
	public SACertificateException(String message)
	{
		super(message);
	}

	public SACertificateException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
