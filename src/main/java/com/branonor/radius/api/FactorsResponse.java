/*
 * The identity provider's answer listing a user's second factors, grouped by type for selection.
 */
package com.branonor.radius.api;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.Cookie;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class FactorsResponse
{
	private final String status;
	private final String message;
	private final String userId;
	private final List<FactorInfo> factors;
	private final Cookie sessionAffinityCookie;

	public FactorsResponse(String status, String message, String userId, List<FactorInfo> factors, Cookie sessionAffinityCookie)
	{
		this.status = status;
		this.message = message;
		this.userId = userId;
		this.factors = factors == null ? new ArrayList<>() : factors;
		this.sessionAffinityCookie = sessionAffinityCookie;
	}

	public String getStatus()
	{
		return status;
	}

	public String getMessage()
	{
		return message;
	}

	public String getUserId()
	{
		return userId;
	}

	public List<FactorInfo> getFactors()
	{
		return factors;
	}

	public Cookie getSessionAffinityCookie()
	{
		return sessionAffinityCookie;
	}

	public MultiValueMap<String, FactorInfo> authTypes()
	{
		MultiValueMap<String, FactorInfo> types = new LinkedMultiValueMap<>();
		factors.forEach(factor -> types.add(factor.getType(), factor));
		return types;
	}

	/**
	 * One numbered line per factor type, e.g. "1. oath" then "2. push_accept"; the user answers
	 * with the number or the type.
	 */
	public String printChallengeMessage()
	{
		StringBuilder text = new StringBuilder("Select second factor:");
		int i = 1;
		for (String type : authTypes().keySet())
		{
			text.append('\n').append(i++).append(". ").append(type);
		}
		return text.toString();
	}
}
