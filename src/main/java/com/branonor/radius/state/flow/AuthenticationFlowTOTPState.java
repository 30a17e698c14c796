/*
 * The callbacks of the TOTP state: the request carries a one-time passcode (or token) that the
 * flow validates, and the flow returned by the validation finishes the attempt.
 */
package com.branonor.radius.state.flow;

import com.branonor.radius.core.RadiusSession;

public interface AuthenticationFlowTOTPState
{
	AuthenticationFlow onTOTPStateValidate(RadiusSession session, Object ctx) throws Exception;

	void onTOTPStateFinish(RadiusSession session, Object ctx) throws Exception;
}
