/*
 * Checked exception for invalid packet contents, such as a NAK payload longer than one byte.
 */
package com.branonor.eap.packet;

public class EAPPacketException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	public EAPPacketException(final String what)
	{
		super(what);
	}
}
