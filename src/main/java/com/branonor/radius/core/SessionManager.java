/*
 * Keeps an in-memory registry of RADIUS authentication sessions and prepares each session to talk
 * to the identity provider. Sessions live in two static concurrent maps. One is keyed by session
 * id and the other by "clientAddress/user", and addNewSession writes both under a class lock after
 * invalidating whichever session held that lookup key before. The getOrCreateSession overloads
 * first try to reuse a session, by State id or by lookup key. Only when that fails do they
 * register a new session and audit its start. Callers run setupAPIAccess before
 * updateUserInfoFromIdp, because the latter reads through the session's API access and skips
 * invalidated sessions.
 */
package com.branonor.radius.core;

import com.branonor.radius.api.IAuthAPIAccess;
import com.branonor.radius.api.ISessionContext;
import com.branonor.radius.api.IdPAPIException;
import com.branonor.radius.api.NullAuthApiAccess;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class SessionManager
{
	private static final Logger logger = LoggerFactory.getLogger(SessionManager.class);
	/**
	 * Primary index from session id to session; entries stay here until invalidateSession or
	 * clearAllSessions removes them.
	 */
	private static final Map<String, RadiusSession> sessionMap = new ConcurrentHashMap<String, RadiusSession>();
	/**
	 * Secondary index from "clientAddress/user" to the most recently registered session for that
	 * pair; a newer session overwrites the older one's entry.
	 */
	private static final Map<String, RadiusSession> lookupSessionMap = new ConcurrentHashMap<String, RadiusSession>();
	/**
	 * MDC key under which lookups publish the bracketed transaction id of the session found, so
	 * later log lines on the same thread carry it.
	 */
	private static final String MDC_TRANSACTION_ID = "transactionId";

	public static RadiusSession lookupSessionMapping(String clientAddress, String user)
	{
		RadiusSession radiusSession = lookupSessionMap.get(getLookupKey(clientAddress, user));
		attachTransactionIdToMDC(radiusSession);
		return radiusSession;
	}

	/**
	 * The first character of eapKey is dropped and the rest is used as the lookup key, so "Xc/u"
	 * finds the session stored under "c/u".
	 */
	public static RadiusSession lookupSession(String eapKey)
	{
		String lookupKey = eapKey.substring(1);
		RadiusSession radiusSession = lookupSessionMap.get(lookupKey);
		attachTransactionIdToMDC(radiusSession);
		return radiusSession;
	}

	public static RadiusSession getOrCreateSession(String user, String clientAddress, AuthFlow authFlow, IAuthAPIAccess authAPIAccess,
	                                               UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry,
	                                               RadiusClient radiusClient) throws Exception
	{
		// Passing a null session id forces the lookup-by-address path, which may restart the step
		// of an existing session instead of creating one.
		RadiusSession stillActiveValidSession = lookupAndRestartSessionIfMapping(null, clientAddress, user, authFlow,
		                                                                         udpRadiusProcessor, udpRequestEntry);
		if (stillActiveValidSession != null)
		{
			return stillActiveValidSession;
		}

		// then create new
		String id = UUID.randomUUID().toString();
		String lookupKey = getLookupKey(clientAddress, user);

		// This overload seeds the new session with the supplied API access and starts it at the
		// PASSWORD step.
		RadiusSession newSession = addNewSession(id, lookupKey,
		                                         new RadiusSession(id, user, clientAddress, lookupKey, authAPIAccess,
		                                                           RadiusSession.AuthStep.PASSWORD,
		                                                           radiusClient));
		printStartAuthenticationSessionInAuditLog(newSession);
		return newSession;
	}

	/**
	 * The clone is registered under its own id, and the old session is destroyed before the clone
	 * takes over the lookup key.
	 */
	public static RadiusSession createNewRadiusSessionBasedIn(RadiusSession oldRadiusSession)
	{
		RadiusSession newRadiusSession = oldRadiusSession.cloneSession();
		oldRadiusSession.destroy();

		Application.auditLog("Deprecating authentication session [" + oldRadiusSession.getId() + "] for user " + oldRadiusSession.getUser());
		Application.auditLog("Starting authentication session [" + newRadiusSession.getId() + "] for user " + newRadiusSession.getUser());

		return addNewSession(newRadiusSession.getId(), newRadiusSession.getLookupKey(), newRadiusSession);
	}

	public static RadiusSession getOrCreateSession(String sessionId, String user, String clientAddress, AuthFlow authFlow,
	                                               UDPRadiusProcessor udpRadiusProcessor, UDPRequestEntry udpRequestEntry,
	                                               RadiusClient radiusClient) throws Exception
	{
		// With a non-blank id this only consults the id map; an unknown id returns null and falls
		// through to creation below, reusing that same id.
		RadiusSession stillActiveValidSession = lookupAndRestartSessionIfMapping(sessionId, clientAddress, user, authFlow,
		                                                                         udpRadiusProcessor, udpRequestEntry);
		if (stillActiveValidSession != null)
		{
			return stillActiveValidSession;
		}

		// A new UUID is generated only when no usable id came in, so a State id that no longer
		// matches a session is kept as the new session's id.
		if (StringUtils.isBlank(sessionId))
		{
			sessionId = UUID.randomUUID().toString();
		}

		//create new
		String lookupKey = getLookupKey(clientAddress, user);

		RadiusSession newSession = addNewSession(sessionId, lookupKey,
		                                         new RadiusSession(sessionId, user, clientAddress, lookupKey, radiusClient));

		printStartAuthenticationSessionInAuditLog(newSession);
		return newSession;
	}

	/**
	 * The replacement gets a fresh id and inherits the address, user and client, with its restart
	 * counter one above the old one, e.g. 2 becomes 3.
	 */
	public static RadiusSession restartSession(RadiusSession oldSession) throws Exception
	{
		String lookupKey = getLookupKey(oldSession.getIp(), oldSession.getUser());
		String id = UUID.randomUUID().toString();
		RadiusSession newSession = addNewSession(id, lookupKey, new RadiusSession(id, oldSession.getUser(), oldSession.getIp(),
		                                                                          lookupKey, oldSession.getRadiusClient()));
		int counter = oldSession.getRestartCounter() + 1;

		Application.auditLog("Abandoned (" + counter + ") previous session for user: " + oldSession.getUser()
		                    + "; recommended session restart limit is 3. Can be set through properties as radius.session.retry.limit=3.");

		newSession.setRestartCounter(counter);

		printStartAuthenticationSessionInAuditLog(newSession);
		return newSession;
	}

	private static void attachTransactionIdToMDC(RadiusSession session)
	{
		// A null session leaves any earlier MDC value on this thread unchanged.
		if (session != null)
		{
			MDC.put(MDC_TRANSACTION_ID, "[" + session.getTransactionId() + "]");
		}
	}

	private static void printStartAuthenticationSessionInAuditLog(RadiusSession session)
	{
		Application.auditLog("Start authentication session [" + session.getId() + "] for user: " + session.getUser() +
		                     "; " + session.getAdditionalLogInfo());
	}

	/**
	 * Synchronized so that invalidating the previous holder and writing both maps happen as one
	 * step against other registrations.
	 */
	private static synchronized RadiusSession addNewSession(String sessionId, String lookupKey, RadiusSession rs)
	{
		RadiusSession stillActiveSession = lookupSessionMap.get(lookupKey);
		if (stillActiveSession != null)
		{
			// The superseded session is only invalidated here; it stays in the id map under its
			// own id.
			stillActiveSession.invalidateDuplicate();
		}

		sessionMap.put(sessionId, rs);
		lookupSessionMap.put(lookupKey, rs);

		attachTransactionIdToMDC(rs);
		return rs;
	}

	/**
	 * Example: clientAddress "c" and user "u" give "c/u"; a null user would yield "c/null".
	 */
	private static String getLookupKey(String clientAddress, String user)
	{
		return clientAddress + "/" + user;
	}

	private static RadiusSession lookupAndRestartSessionIfMapping(String sessionId, String clientAddress, String user,
	                                                              AuthFlow authFlow, UDPRadiusProcessor udpRadiusProcessor,
	                                                              UDPRequestEntry udpRequestEntry) throws Exception
	{
		if (!StringUtils.isBlank(sessionId))
		{
			return getSession(sessionId);
		}

		RadiusSession preRS = lookupSessionMapping(clientAddress, user);

		if (preRS != null)
		{
			// For the PASSWORDTOTP flow an existing session for the same address and user is
			// returned as is, without running its restart step.
			List<AuthFlow> exceptionFlows = Arrays.asList(AuthFlow.PASSWORDTOTP);
			if (exceptionFlows.contains(authFlow))
			{
				return preRS;
			}

			// For every other flow the session decides how to resume; whatever it returns,
			// including null, becomes the result and a null makes the caller create a new session.
			preRS = preRS.onRestartSessionProcessAuthStep(udpRadiusProcessor, udpRequestEntry);
		}

		return preRS;
	}

	public static void invalidateSession(String id)
	{
		// Removal from the lookup map uses the key stored on the removed session and only while it
		// still maps to that session, so an id that is not registered, or a session superseded by a
		// newer one, leaves the lookup map as it is.
		RadiusSession rs = sessionMap.remove(id);
		if (rs != null)
		{
			lookupSessionMap.remove(rs.getLookupKey(), rs);
		}
	}

	public static RadiusSession getSession(String id)
	{
		RadiusSession radiusSession = sessionMap.get(id);
		attachTransactionIdToMDC(radiusSession);
		return radiusSession;
	}

	public static void clearAllSessions()
	{
		// Both maps are emptied without invalidating the sessions they held.
		sessionMap.clear();
		lookupSessionMap.clear();
	}

	public static RadiusSession setupAPIAccess(RadiusSession session)
	{
		IdPAPIEndpoint idPAPIEndpoint = session.getRadiusClient().getIdPAPIEndpoint();
		IAuthAPIAccess iAuthAPIAccess = obtainAuthApiAccessForSessionContext(idPAPIEndpoint, session);
		session.setApiAccess(iAuthAPIAccess);

		// A NullAuthApiAccess means the endpoint is disabled or could not be instantiated, so the
		// session is aborted and invalidated rather than proceeding.
		if (iAuthAPIAccess instanceof NullAuthApiAccess)
		{
			session.setAuthStep(RadiusSession.AuthStep.ABORTED);
			session.invalidate();
		}

		return session;
	}

	public static IAuthAPIAccess obtainAuthApiAccessForSessionContext(IdPAPIEndpoint idPAPIEndpoint, ISessionContext session)
	{
		// Starts from the null implementation so every failure path below still returns a usable
		// object.
		IAuthAPIAccess iAuthAPIAccess = new NullAuthApiAccess();

		try
		{
			if (idPAPIEndpoint.isEnabled())
			{
				// The implementation class is named in server configuration and must expose a
				// public constructor taking (IdPAPIEndpoint, ISessionContext).
				iAuthAPIAccess = (IAuthAPIAccess) Class.forName(ServerConfig.getInstance().getApiImplClassName())
					.getConstructor(IdPAPIEndpoint.class, ISessionContext.class)
					.newInstance(idPAPIEndpoint, session);
				logger.info("Using endpoint [" + idPAPIEndpoint.toString() + "].");

			} else
			{
				logger.error("This endpoint [" + idPAPIEndpoint.toString() + "] is DISABLED. Returning NullAuthApiAccess.");
			}
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e)
		{
			logger.error("This endpoint [" + idPAPIEndpoint.toString() + "] is inaccessible. Returning NullAuthApiAccess.");
		}
		return iAuthAPIAccess;
	}

	public static RadiusSession updateUserInfoFromIdp(RadiusSession session)
	{
		// Invalidated sessions, such as one just aborted by setupAPIAccess, get no user info and
		// no last-2FA setup.
		if (!session.isInvalid())
		{
			setupUserInfo(session);
			setupLast2FA(session);
		}
		return session;
	}

	private static void setupUserInfo(RadiusSession session)
	{
		try
		{
			Map<String, Object> userInfo = session.getUserInfo();
			Map<String, Object> ups = session.getApiAccess().getUserProperties(session.getUser());
			// Top-level keys are stored lower-cased; the entry whose key is exactly "properties"
			// is instead rebuilt as a new map with lower-cased keys.
			for (Map.Entry<String, Object> one : ups.entrySet())
			{
				if ("properties".equals(one.getKey()))
				{
					Map<String, Object> props = new HashMap<String, Object>();
					for (Map.Entry<String, Object> p : ((Map<String, Object>) (one.getValue())).entrySet())
					{
						props.put(p.getKey().toLowerCase(), p.getValue());
					}
					userInfo.put("properties", props);
				} else
				{
					userInfo.put(one.getKey().toLowerCase(), one.getValue());
				}
			}
		} catch (IdPAPIException e)
		{
			logger.info(e.getMessage());
		}
	}

	private static void setupLast2FA(RadiusSession session)
	{
		// Read mode means last-2FA use is on and updating it is off; in any other configuration
		// the session is left untouched.
		if (isLast2FAConfiguredInReadMode())
		{
			session.setUseLast2FA(true);
			String lastValue = session.getOneUserProperty(ServerConfig.getInstance().last2FAField());
			if (lastValue != null)
			{
				// The stored value is split at its first colon into factor type and value, so
				// "a:b:c" gives type "a" and value "b:c", while "a" alone sets only the type.
				int pos = lastValue.indexOf(':');
				if (pos == -1)
				{
					session.setSelectedFactorType(lastValue);
				} else
				{
					session.setSelectedFactorType(lastValue.substring(0, pos));
					session.setLast2FAValue(lastValue.substring(pos + 1));
				}
			}
		}
	}

	private static boolean isLast2FAConfiguredInReadMode()
	{
		return (ServerConfig.getInstance().shouldUseLast2FA() && !ServerConfig.getInstance().shouldUpdateLast2FA());
	}
}
