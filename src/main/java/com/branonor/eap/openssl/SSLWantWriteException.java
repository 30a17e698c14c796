/*
 * Thrown when SSL reports want-write; the pending output should be drained before retrying.
 */
package com.branonor.eap.openssl;

import java.io.IOException;

public class SSLWantWriteException extends IOException
{
	private static final long serialVersionUID = 1L;
	
	SSLWantWriteException()
	{
		super();
	}
	
	SSLWantWriteException(final String what)
	{
		super(what);
	}
}
