/*
 * What an identity-provider access object may read from the authentication session it serves.
 */
package com.branonor.radius.api;

public interface ISessionContext
{
	String getId();

	String getUser();

	String getIp();
}
