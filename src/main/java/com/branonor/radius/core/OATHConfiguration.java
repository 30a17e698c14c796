/*
 * How OATH one-time passcodes are asked for. The 2FA-screen strategy validates a passcode that came
 * with the request, or challenges for one when the request carried none.
 */
package com.branonor.radius.core;

import com.branonor.radius.api.FactorsResponse;

import org.apache.commons.lang3.StringUtils;

public class OATHConfiguration
{
	private final ServerConfig serverConfig;

	private OATHConfiguration(ServerConfig serverConfig)
	{
		this.serverConfig = serverConfig;
	}

	public static OATHConfiguration createFromServerConfig()
	{
		return new OATHConfiguration(ServerConfig.getInstance());
	}

	public Validation2FScreenStrategy getValidationFor2FScreenStrategy()
	{
		return new Validation2FScreenStrategy();
	}

	public class Validation2FScreenStrategy
	{
		/**
		 * Applies when the user has an OATH device: the passcode is validated now, or challenged
		 * for when empty. Without a device the attempt is rejected.
		 */
		public void requireTOTPDeviceIfApply(RadiusSession session, Object proc, FactorsResponse factorsResponse) throws Exception
		{
			if (factorsResponse == null || !factorsResponse.authTypes().containsKey("oath"))
			{
				session.getRadiusResponseHandler().sendRejectRadiusResponse(RadiusState.NO_SECOND_FACTOR, session);
				session.notifyAuthenticationWrong();
			} else if (StringUtils.isBlank(((UDPRadiusProcessor) proc).getRadiusPassword()))
			{
				session.setAuthStep(RadiusSession.AuthStep.TOTP);
				session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.TOTP_CHALLENGE, session);
			} else
			{
				RadiusSession.AuthStep.TOTP.toNextState(session, proc);
			}
		}
	}
}
