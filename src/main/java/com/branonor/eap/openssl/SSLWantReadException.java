/*
 * Thrown when SSL needs more peer input written to the input BIO before retrying.
 */
package com.branonor.eap.openssl;

import java.io.IOException;

public class SSLWantReadException extends IOException
{
	private static final long serialVersionUID = 1L;
	
	SSLWantReadException()
	{
		super();
	}
	
	SSLWantReadException(final String what)
	{
		super(what);
	}
}
