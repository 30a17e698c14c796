/*
 * Parsing helpers for attribute values.
 */
package com.branonor.radius.util;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class ParserUtils
{
	/**
	 * Decodes a hex string, with or without a leading "0x", to UTF-8 text.
	 */
	public static String fromHex(String hex)
	{
		String digits = hex.startsWith("0x") ? hex.substring(2) : hex;
		try
		{
			return new String(Hex.decodeHex(digits), StandardCharsets.UTF_8);
		} catch (DecoderException e)
		{
			throw new IllegalArgumentException("Not a hex value: " + hex, e);
		}
	}
}
