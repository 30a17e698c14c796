/*
 * Tells which operating system the server runs on.
 */
package com.branonor.radius.util;

public class DetectOSUtils
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
