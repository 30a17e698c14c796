/*
 * MS-CHAPv2, recognised by the Microsoft vendor attributes MS-CHAP-Challenge and
 * MS-CHAP2-Response. The password never reaches the server, so it can't be checked here.
 */
package com.branonor.radius.server.protocols;

import com.branonor.radius.server.SAAccessRequest;

import org.tinyradius.attribute.VendorSpecificAttribute;

public class MsChapV2 extends BaseRadiusAuthenticationProtocol
{
	private static final int MICROSOFT = 311;
	private static final int MS_CHAP_CHALLENGE = 11;
	private static final int MS_CHAP2_RESPONSE = 25;

	public MsChapV2()
	{
		super("mschapv2");
	}

	@Override
	public boolean appliesTo(SAAccessRequest request)
	{
		VendorSpecificAttribute microsoft = request.getVendorAttribute(MICROSOFT);
		return microsoft != null && microsoft.getSubAttribute(MS_CHAP_CHALLENGE) != null
			&& microsoft.getSubAttribute(MS_CHAP2_RESPONSE) != null;
	}

	@Override
	public boolean isSupported()
	{
		return false;
	}
}
