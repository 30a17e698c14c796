/*
 * One user's authentication attempt through a RADIUS client: who and where from, the
 * identity-provider access, the user's info and second factors, and the step it is at. AuthStep is
 * the state machine: each step takes the next request of the session (the one carrying its State)
 * and answers it through the session's flow.
 */
package com.branonor.radius.core;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.FactorsResponse;
import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.NullAuthApiAccess;
import com.branonor.radius.core.session.SessionStatus;
import com.branonor.radius.core.validation.AttributesContainerValidator;
import com.branonor.radius.core.validation.NoEmptyUserNameValidation;
import com.branonor.radius.core.validation.NoForbiddenURLCharacterPresentInUserNameValidation;
import com.branonor.radius.server.protocols.BaseRadiusAuthenticationProtocol;
import com.branonor.radius.state.AuthFlowBase;
import com.branonor.radius.state.flow.AuthenticationFlow;
import com.branonor.radius.state.flow.AuthenticationFlowFactory;
import com.branonor.radius.state.flow.AuthenticationFlowTOTPState;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.util.MultiValueMap;

public class RadiusSession implements ISessionContext
{
	/**
	 * A session left unanswered this long is abandoned, so a new request starts afresh.
	 */
	private static final long SESSION_TIMEOUT_MS = 300000;
	private static final AttributesContainerValidator VALIDATOR =
		new AttributesContainerValidator(new NoEmptyUserNameValidation(), new NoForbiddenURLCharacterPresentInUserNameValidation());

	public enum AuthStep
	{
		/**
		 * Runs the flow's password-state steps in order; a step that answers hands on to a
		 * finish or failed flow, so the later steps pass through.
		 */
		PASSWORD
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					AuthenticationFlow flow = AuthenticationFlowFactory.getInstance().create(session.getAuthFlow());
					flow = flow.onPasswordStateValidateProtocol(session);
					flow = flow.onPasswordStateValidateUserManagement(session, proc);
					flow = flow.onPasswordStateSendChallengeIfPasswordIsEmptyAndIsRequired(session, proc);
					flow = flow.onPasswordStatePerformQueryAdaptive(session, proc);
					flow = flow.onPasswordStateValidateUserAndPassword(session, proc);
					flow = flow.onPasswordStateGetAndValidateSecondFactors(session, proc);
					flow.onPasswordStateFinish(session, proc);
				}
			},
		/**
		 * The request carries a one-time passcode (or token) the flow validates.
		 */
		TOTP
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					AuthenticationFlowTOTPState flow = AuthenticationFlowFactory.getInstance().createAuthFlowTOTPState(session.getAuthFlow());
					flow.onTOTPStateValidate(session, proc).onTOTPStateFinish(session, proc);
				}
			},
		/**
		 * The request carries the chosen second-factor type.
		 */
		SELECT_TYPE
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					session.createFlowBase().onSelectTypeState(session, proc);
				}
			},
		/**
		 * Entered from another step, it challenges for a Push-to-Accept device; in this step the
		 * request carries the chosen device. So do the two selection steps below.
		 */
		SELECT_P2A
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					session.createFlowBase().onSelectDeviceState(session, proc, this);
				}
			},
		/**
		 * The device for an OTP delivery.
		 */
		SELECT_DEVICE
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					session.createFlowBase().onSelectDeviceState(session, proc, this);
				}
			},
		/**
		 * The biometric device.
		 */
		SELECT_BIOMETRIC
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					session.createFlowBase().onSelectDeviceState(session, proc, this);
				}
			},
		/**
		 * An out-of-band request was sent and never answered.
		 */
		WAITING_ACCEPT
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					session.getRadiusResponseHandler().sendRejectRadiusResponse("The out-of-band request was not answered.", session);
					session.notifyAuthenticationWrong();
				}
			},
		/**
		 * Grants access, or, when a flow is still pending (Username | Second Factor | Password),
		 * challenges for the password of that flow.
		 */
		SUCCEEDED
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					if (session.pendingAuthFlow != null)
					{
						session.setAuthFlow(session.pendingAuthFlow);
						session.pendingAuthFlow = null;
						session.setAuthStep(PASSWORD);
						session.getRadiusResponseHandler().sendChallengeRadiusResponse(RadiusState.PASSWORD_CHALLENGE, session);
						return;
					}
					session.getRadiusResponseHandler().sendAcceptRadiusResponse(null, session);
				}
			},
		ABORTED
			{
				@Override
				public void toNextState(RadiusSession session, Object proc) throws Exception
				{
					session.getRadiusResponseHandler().sendRejectRadiusResponse(RadiusState.CANCEL_OVER, session);
					session.notifyAuthenticationWrong();
				}
			},
		REJECT
			{
				@Override
				public void toNextState(RadiusSession session, Object msg) throws Exception
				{
					session.getRadiusResponseHandler().sendRejectRadiusResponse(msg instanceof String ? (String) msg : null, session);
					session.notifyAuthenticationWrong();
				}
			};

		public abstract void toNextState(RadiusSession session, Object proc) throws Exception;
	}

	private final String id;
	private final String user;
	private final String ip;
	private final String lookupKey;
	private final RadiusClient radiusClient;
	private final String transactionId = UUID.randomUUID().toString().substring(0, 8);
	private long lastActivity = System.currentTimeMillis();
	private IAuthAPIAccess apiAccess;
	private AuthStep authStep;
	private AuthFlow authFlow;
	private AuthFlow pendingAuthFlow;
	private SessionStatus status = SessionStatus.VALID;
	private boolean finished;
	private UDPRequestEntry udpRequest;
	private DatagramPacket successProxyReply;
	private String ipRadiusAttribute;
	private String endUserIp;
	private int restartCounter;
	private boolean ipSecReject;
	private boolean inPeapExchange;
	private boolean eapRequestType;
	private final Map<String, Object> userInfo = new HashMap<>();
	private final List<BaseRadiusAuthenticationProtocol> authenticationProtocols = new ArrayList<>();
	private boolean useLast2FA;
	private String selectedFactorType;
	private String last2FAValue;
	private FactorsResponse secondFactorsChallenge;
	private MultiValueMap<String, FactorInfo> authTypes;
	private List<FactorInfo> oathFactors = Collections.emptyList();
	private String otpToken;

	public RadiusSession(String id, String user, String ip, String lookupKey, RadiusClient radiusClient)
	{
		this(id, user, ip, lookupKey, new NullAuthApiAccess(), AuthStep.PASSWORD, radiusClient);
	}

	public RadiusSession(String id, String user, String ip, String lookupKey, IAuthAPIAccess apiAccess, AuthStep authStep,
	                     RadiusClient radiusClient)
	{
		this.id = id;
		this.user = user;
		this.ip = ip;
		this.lookupKey = lookupKey;
		this.apiAccess = apiAccess;
		this.authStep = authStep;
		this.radiusClient = radiusClient;
		if (radiusClient != null)
		{
			this.authFlow = radiusClient.getFlow();
			this.ipRadiusAttribute = radiusClient.getIpRadiusAttribute();
		}
	}

	private AuthFlowBase createFlowBase()
	{
		AuthenticationFlow flow = AuthenticationFlowFactory.getInstance().create(authFlow);
		return flow instanceof AuthFlowBase ? (AuthFlowBase) flow : new AuthFlowBase(String.valueOf(authFlow));
	}

	/**
	 * Throws when the session is invalid or the request's user name is empty or holds a forbidden
	 * character.
	 */
	public void validate()
	{
		lastActivity = System.currentTimeMillis();
		status.validate();
		if (radiusClient == null)
		{
			SessionStatus.INVALID.validate();
		}
		VALIDATOR.validate(udpRequest.getAttributesContainer());
	}

	public void toNextState(String message) throws Exception
	{
		authStep.toNextState(this, message);
	}

	public void setRejectAsAuthStep()
	{
		authStep = AuthStep.REJECT;
	}

	/**
	 * What a new request without State does to this session: a finished, invalid or abandoned one
	 * gives way to a new session (null); one waiting for an out-of-band answer asks its flow; any
	 * other one is restarted, which counts against the restart limit.
	 */
	public RadiusSession onRestartSessionProcessAuthStep(UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry) throws Exception
	{
		if (finished || isInvalid() || System.currentTimeMillis() - lastActivity > SESSION_TIMEOUT_MS)
		{
			return null;
		}
		if (authStep == AuthStep.WAITING_ACCEPT)
		{
			return AuthenticationFlowFactory.getInstance().create(authFlow)
			                                .onWaitingAcceptStateRestartSession(this, udpRadiusProcessor, udpRequestEntry);
		}
		return SessionManager.restartSession(this);
	}

	public boolean isExceededOnRestarts()
	{
		return restartCounter > ServerConfig.getInstance().getSessionRetryLimit();
	}

	public RadiusSession cloneSession()
	{
		RadiusSession clone = new RadiusSession(UUID.randomUUID().toString(), user, ip, lookupKey, apiAccess, authStep, radiusClient);
		clone.authFlow = authFlow;
		clone.udpRequest = udpRequest;
		clone.endUserIp = endUserIp;
		clone.restartCounter = restartCounter;
		clone.eapRequestType = eapRequestType;
		clone.userInfo.putAll(userInfo);
		return clone;
	}

	public void invalidate()
	{
		status = SessionStatus.INVALID;
		SessionManager.invalidateSession(id);
	}

	public void destroy()
	{
		invalidate();
	}

	public void invalidateDuplicate()
	{
		status = SessionStatus.INVALID_DUPLICATED;
	}

	public boolean isInvalid()
	{
		return status != SessionStatus.VALID;
	}

	/**
	 * In proxy mode an accept relayed from the upstream server goes through the flow's handler.
	 */
	public RadiusResponseHandler getRadiusResponseHandler()
	{
		RadiusResponseHandler handler = new DefaultRadiusResponseHandler();
		if (successProxyReply != null && ServerConfig.getInstance().isProxy())
		{
			return handler.challengeWith(AuthenticationFlowFactory.getInstance().create(authFlow).obtainProxyResponseHandlerForUnknownVendor());
		}
		return handler;
	}

	public DatagramPacket createDatagramPacketFromSuccessProxyReply()
	{
		return new DatagramPacket(successProxyReply.getData(), successProxyReply.getLength(), udpRequest.getSocketAddress());
	}

	/**
	 * Ends the attempt as granted; the last second factor is stored when the settings ask for it.
	 */
	public void notifyAuthenticationSuccess()
	{
		finish();
		apiAccess.resetUserThrottle(user);
		apiAccess.notifyAuthenticationResult(user, "success", getEndUserIp());
		if (ServerConfig.getInstance().shouldUpdateLast2FA() && selectedFactorType != null)
		{
			apiAccess.updateUserProperties(user, Collections.singletonMap(ServerConfig.getInstance().last2FAField(),
			                                                               selectedFactorType + (last2FAValue == null ? "" : ":" + last2FAValue)));
		}
	}

	public void notifyAuthenticationWrong()
	{
		finish();
		apiAccess.notifyAuthenticationResult(user, "failure", getEndUserIp());
	}

	/**
	 * A finished session starts again from the password step, in its client's flow, if its lookup
	 * key is reused.
	 */
	private void finish()
	{
		finished = true;
		authStep = AuthStep.PASSWORD;
		otpToken = null;
		if (radiusClient != null)
		{
			authFlow = radiusClient.getFlow();
		}
	}

	public String getAdditionalLogInfo()
	{
		return "client: " + ip + "; flow: " + authFlow + "; transaction: " + transactionId;
	}

	public String getOneUserProperty(String name)
	{
		Object properties = userInfo.get("properties");
		Object value = properties instanceof Map ? ((Map<?, ?>) properties).get(name.toLowerCase()) : null;
		return value == null ? null : value.toString();
	}

	public boolean notApplyUseLastSecondFactor()
	{
		return !useLast2FA;
	}

	public void addAuthenticationProtocol(BaseRadiusAuthenticationProtocol protocol)
	{
		authenticationProtocols.add(protocol);
	}

	/**
	 * The protocol of the latest request.
	 */
	public BaseRadiusAuthenticationProtocol getAuthenticationProtocol()
	{
		return authenticationProtocols.isEmpty() ? null : authenticationProtocols.get(authenticationProtocols.size() - 1);
	}

	@Override
	public String getId()
	{
		return id;
	}

	@Override
	public String getUser()
	{
		return user;
	}

	@Override
	public String getIp()
	{
		return ip;
	}

	public String getLookupKey()
	{
		return lookupKey;
	}

	public String getTransactionId()
	{
		return transactionId;
	}

	public RadiusClient getRadiusClient()
	{
		return radiusClient;
	}

	public IAuthAPIAccess getApiAccess()
	{
		return apiAccess;
	}

	public void setApiAccess(IAuthAPIAccess apiAccess)
	{
		this.apiAccess = apiAccess;
	}

	public AuthStep getAuthStep()
	{
		return authStep;
	}

	public void setAuthStep(AuthStep authStep)
	{
		this.authStep = authStep;
	}

	public AuthFlow getAuthFlow()
	{
		return authFlow;
	}

	public void setAuthFlow(AuthFlow authFlow)
	{
		this.authFlow = authFlow;
	}

	public void setPendingAuthFlow(AuthFlow pendingAuthFlow)
	{
		this.pendingAuthFlow = pendingAuthFlow;
	}

	public UDPRequestEntry getUDPRequest()
	{
		return udpRequest;
	}

	public void setUDPRequest(UDPRequestEntry udpRequest)
	{
		this.udpRequest = udpRequest;
	}

	public void setSuccessProxyReply(DatagramPacket successProxyReply)
	{
		this.successProxyReply = successProxyReply;
	}

	public String getIpRadiusAttribute()
	{
		return ipRadiusAttribute;
	}

	public void setIpRadiusAttribute(String ipRadiusAttribute)
	{
		this.ipRadiusAttribute = ipRadiusAttribute;
	}

	/**
	 * The end user's address, or the client's when the request didn't carry it.
	 */
	public String getEndUserIp()
	{
		return endUserIp != null ? endUserIp : ip;
	}

	public void setEndUserIp(String endUserIp)
	{
		this.endUserIp = endUserIp;
	}

	public int getRestartCounter()
	{
		return restartCounter;
	}

	public void setRestartCounter(int restartCounter)
	{
		this.restartCounter = restartCounter;
	}

	public boolean isIPSecReject()
	{
		return ipSecReject;
	}

	public void markIPSecReject()
	{
		ipSecReject = true;
	}

	public boolean isInPeapExchange()
	{
		return inPeapExchange;
	}

	public void setInPeapExchange(boolean inPeapExchange)
	{
		this.inPeapExchange = inPeapExchange;
	}

	public boolean isEapRequestType()
	{
		return eapRequestType;
	}

	public void setEapRequestType(boolean eapRequestType)
	{
		this.eapRequestType = eapRequestType;
	}

	public Map<String, Object> getUserInfo()
	{
		return userInfo;
	}

	public boolean isUseLast2FA()
	{
		return useLast2FA;
	}

	public void setUseLast2FA(boolean useLast2FA)
	{
		this.useLast2FA = useLast2FA;
	}

	public String getSelectedFactorType()
	{
		return selectedFactorType;
	}

	public void setSelectedFactorType(String selectedFactorType)
	{
		this.selectedFactorType = selectedFactorType;
	}

	public String getLast2FAValue()
	{
		return last2FAValue;
	}

	public void setLast2FAValue(String last2FAValue)
	{
		this.last2FAValue = last2FAValue;
	}

	public FactorsResponse getSecondFactorsChallenge()
	{
		return secondFactorsChallenge;
	}

	public void setSecondFactorsChallenge(FactorsResponse secondFactorsChallenge)
	{
		this.secondFactorsChallenge = secondFactorsChallenge;
	}

	public MultiValueMap<String, FactorInfo> getAuthTypes()
	{
		return authTypes;
	}

	public void setAuthTypes(MultiValueMap<String, FactorInfo> authTypes)
	{
		this.authTypes = authTypes;
	}

	public List<FactorInfo> getOathFactors()
	{
		return oathFactors;
	}

	public void setOathFactors(List<FactorInfo> oathFactors)
	{
		this.oathFactors = oathFactors;
	}

	public String getOtpToken()
	{
		return otpToken;
	}

	public void setOtpToken(String otpToken)
	{
		this.otpToken = otpToken;
	}
}
