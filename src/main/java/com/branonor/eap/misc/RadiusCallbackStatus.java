/*
 * Outcome of a RADIUS callback: the check it ran passed or failed.
 */
package com.branonor.eap.misc;

public enum RadiusCallbackStatus
{
	STATUS_SUCCESS,
	STATUS_FAILURE
}
