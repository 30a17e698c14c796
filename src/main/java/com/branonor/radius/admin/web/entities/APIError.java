/*
 * The JSON body of an error answer of the web admin.
 */
package com.branonor.radius.admin.web.entities;

import org.springframework.http.HttpStatus;

public class APIError
{
	private final HttpStatus status;
	private final String message;
	private final String error;

	public APIError(HttpStatus status, String message, String error)
	{
		this.status = status;
		this.message = message;
		this.error = error;
	}

	public HttpStatus getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

	public String getError()
	{
		return error;
	}
}
