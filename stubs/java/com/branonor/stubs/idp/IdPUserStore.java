/*
 * Users file and in-memory state of the identity provider stand-in (FileIdPAuthApiAccess): loads
 * the JSON users file once per JVM (system property idp.users.file, default stubs/idp-users.json
 * relative to the working directory) and keeps changed passwords, updated properties, throttle
 * counters, issued OTPs and used Yubico tokens in static maps shared by all instances. Also
 * computes RFC 6238 TOTP codes.
 */
package com.branonor.stubs.idp;

import com.branonor.radius.api.FactorInfo;
import com.branonor.radius.api.IdPAPIException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class IdPUserStore
{
	private static final Logger logger = LoggerFactory.getLogger(IdPUserStore.class);
	private static final SecureRandom RANDOM = new SecureRandom();
	static final Map<String, String> passwords = new ConcurrentHashMap<>();
	static final Map<String, Map<String, String>> properties = new ConcurrentHashMap<>();
	static final Map<String, Integer> throttles = new ConcurrentHashMap<>();
	static final Set<String> usedYubicoTokens = ConcurrentHashMap.newKeySet();
	private static final Map<String, Set<String>> issuedOtps = new ConcurrentHashMap<>();
	private static Map<String, JsonNode> users;

	private IdPUserStore()
	{
	}

	/** Loads the users file on first use; an unreadable file fails loudly. */
	static synchronized Map<String, JsonNode> users()
	{
		if (users == null)
		{
			File file = new File(System.getProperty("idp.users.file", "stubs/idp-users.json"));
			Map<String, JsonNode> loaded = new HashMap<>();
			try
			{
				new ObjectMapper().readTree(file).path("users").properties().forEach(e -> loaded.put(e.getKey(), e.getValue()));
			}
			catch (Exception exc)
			{
				throw new IllegalStateException("Cannot read identity provider users file " + file.getAbsolutePath(), exc);
			}
			loaded.forEach((name, user) -> {
				passwords.put(name, user.path("password").asText(""));
				Map<String, String> props = new ConcurrentHashMap<>();
				user.path("properties").properties().forEach(p -> props.put(p.getKey(), p.getValue().asText()));
				properties.put(name, props);
			});
			users = loaded;
			logger.info("Identity provider stand-in loaded {} users from {}", loaded.size(), file.getAbsolutePath());
		}
		return users;
	}

	/** The user's record, or null when unknown. */
	static JsonNode find(String userName) {
		return userName == null ? null : users().get(userName);
	}

	static JsonNode user(String userName) throws IdPAPIException
	{
		JsonNode user = find(userName);
		if (user == null)
		{
			throw new IdPAPIException("Unknown user " + userName);
		}
		return user;
	}

	static List<FactorInfo> factors(JsonNode user)
	{
		List<FactorInfo> factors = new ArrayList<>();
		user.path("factors").forEach(f -> factors.add(new FactorInfo(f.path("id").asText(), f.path("type").asText(), f.path("value").asText())));
		return factors;
	}

	/** Whether the user has a factor of this type with this id (any of the type when the id is blank and anyIfBlank). */
	static boolean hasFactor(JsonNode user, String type, String factorId, boolean anyIfBlank)
	{
		boolean any = anyIfBlank && (factorId == null || factorId.isEmpty());
		return factors(user).stream().anyMatch(f -> f.getType().equalsIgnoreCase(type) && (any || f.getId().equals(factorId)));
	}

	/** The value (number, address, device) of the factor with this id or value, else the text itself. */
	static String factorValue(JsonNode user, String factor)
	{
		return factors(user).stream().filter(f -> f.getId().equals(factor) || f.getValue().equals(factor)).map(FactorInfo::getValue).findFirst().orElse(factor);
	}

	static String issueOtp(String userName)
	{
		String otp = String.format("%06d", RANDOM.nextInt(1_000_000));
		issuedOtps.computeIfAbsent(userName, k -> ConcurrentHashMap.newKeySet()).add(otp);
		return otp;
	}

	/** True, and the OTP is forgotten, when it was issued for this user and not yet used. */
	static boolean consumeOtp(String userName, String otp)
	{
		Set<String> issued = issuedOtps.get(userName);
		return issued != null && issued.remove(otp);
	}

	/** Whether the OTP is the secret's TOTP for the current 30 s step or the one before or after. */
	static boolean totpMatches(String base32Secret, String otp)
	{
		long step = Math.floorDiv(System.currentTimeMillis(), 30_000L);
		for (long s = step - 1; s <= step + 1; s++)
		{
			if (totpAtStep(base32Secret, s).equals(otp))
			{
				return true;
			}
		}
		return false;
	}

	/** RFC 6238 TOTP: HMAC-SHA1 over the 8-byte step counter, dynamic truncation, 6 digits. */
	static String totpAtStep(String base32Secret, long step)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(new Base32().decode(base32Secret.replace(" ", "").toUpperCase()), "HmacSHA1"));
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
			int o = h[h.length - 1] & 0x0f;
			int binary = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
			return String.format("%06d", binary % 1_000_000);
		}
		catch (Exception exc)
		{
			throw new IllegalStateException("Cannot compute TOTP", exc);
		}
	}
}
