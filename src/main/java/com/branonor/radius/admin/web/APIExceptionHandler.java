/*
 * Answers a bad value in a web admin request, such as an invalid endpoint address, with 400 and an
 * error body.
 */
package com.branonor.radius.admin.web;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class APIExceptionHandler
{
	@ExceptionHandler(IllegalArgumentException.class)
	public ResponseEntity badRequest(IllegalArgumentException e)
	{
		return ResponseEntityBuilder.badRequest(e);
	}
}
