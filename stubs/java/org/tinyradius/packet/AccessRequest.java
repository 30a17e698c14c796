/*
 * Stand-in for the modified tinyradius AccessRequest that the project's code (SAAccessRequest)
 * was written against. It is binary-compatible with org.tinyradius:tinyradius:1.1.3 -- every
 * public and protected constructor, method and field of that version's AccessRequest exists here
 * with the same signature, so the jar's RadiusClient and RadiusServer keep working -- plus the
 * members a subclass needs: the protected fields authProtocol, password, chapPassword and
 * chapChallenge, and the protected decodePapPassword(byte[], byte[]). setAuthProtocol,
 * decodeRequestAttributes and getAttribute(int) are overridable.
 * The bodies were written from RFC 2865 (User-Password hiding, section 5.2; CHAP, sections 2.2,
 * 5.3 and 5.40), RFC 2548 (MS-CHAP attributes) and RFC 2869 (EAP-Message).
 */
package org.tinyradius.packet;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.StringAttribute;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusUtil;

/**
 * An Access-Request. On the client side it hides the password (PAP) or computes the
 * CHAP-Password (CHAP) when encoded; on the server side it reveals the PAP password or keeps the
 * CHAP values when decoded, and verifyPassword checks a password against them.
 */
public class AccessRequest extends RadiusPacket {

	public static final String AUTH_PAP = "pap";
	public static final String AUTH_CHAP = "chap";
	public static final String AUTH_MS_CHAP_V2 = "mschapv2";
	public static final String AUTH_EAP = "eap";

	/** The protocols setAuthProtocol accepts. */
	public static final Set<String> AUTH_PROTOCOLS = Collections.unmodifiableSet(
			new LinkedHashSet<String>(Arrays.asList(AUTH_PAP, AUTH_CHAP, AUTH_MS_CHAP_V2, AUTH_EAP)));

	/** The plain-text password: set by setUserPassword, or revealed from User-Password by decoding. */
	protected String password;

	/** One of the AUTH_* names; PAP unless set otherwise or found otherwise by decoding. */
	protected String authProtocol = AUTH_PAP;

	/** CHAP-Password attribute data (CHAP Ident + 16 byte response) of a decoded request. */
	protected byte[] chapPassword;

	/** The CHAP challenge of a decoded request: CHAP-Challenge data, else the Request Authenticator. */
	protected byte[] chapChallenge;

	private static SecureRandom random = new SecureRandom();

	private static final int USER_NAME = 1;
	private static final int USER_PASSWORD = 2;
	private static final int CHAP_PASSWORD = 3;
	private static final int CHAP_CHALLENGE = 60;
	private static final int EAP_MESSAGE = 79;
	private static final int MICROSOFT = 311;
	private static final int MS_CHAP_CHALLENGE = 11;
	private static final int MS_CHAP2_RESPONSE = 25;

	private static final int PAP_BLOCK = 16;
	private static final int PAP_MAX_LENGTH = 128;

	/**
	 * Creates an empty Access-Request with the next packet identifier.
	 */
	public AccessRequest() {
		super(ACCESS_REQUEST);
	}

	/**
	 * Creates an Access-Request with User-Name and (PAP by default) password.
	 */
	public AccessRequest(String userName, String userPassword) {
		super(ACCESS_REQUEST);
		setUserName(userName);
		setUserPassword(userPassword);
	}

	/**
	 * Replaces the User-Name attribute.
	 */
	public void setUserName(String userName) {
		if (userName == null)
			throw new NullPointerException("user name not set");
		if (userName.length() == 0)
			throw new IllegalArgumentException("empty user name not allowed");
		removeAttributes(USER_NAME);
		addAttribute(new StringAttribute(USER_NAME, userName));
	}

	/**
	 * Sets the plain-text password, encoded according to the protocol when the request is sent.
	 */
	public void setUserPassword(String userPassword) {
		if (userPassword == null || userPassword.length() == 0)
			throw new IllegalArgumentException("password is empty");
		this.password = userPassword;
	}

	/**
	 * The plain-text password: the one set, or the PAP password revealed by decoding (null for
	 * other protocols).
	 */
	public String getUserPassword() {
		return password;
	}

	/**
	 * The value of the User-Name attribute, or null if there is none.
	 * @throws RuntimeException if there is more than one User-Name attribute
	 */
	public String getUserName() {
		List<RadiusAttribute> names = getAttributes(USER_NAME);
		if (names.isEmpty())
			return null;
		if (names.size() > 1)
			throw new RuntimeException("exactly one User-Name attribute required");
		return names.get(0).getAttributeValue();
	}

	public String getAuthProtocol() {
		return authProtocol;
	}

	/**
	 * Selects the protocol (one of AUTH_PROTOCOLS) used to encode the password on the client side.
	 */
	public void setAuthProtocol(String authProtocol) {
		if (authProtocol != null && AUTH_PROTOCOLS.contains(authProtocol))
			this.authProtocol = authProtocol;
		else
			throw new IllegalArgumentException("protocol must be one of " + AUTH_PROTOCOLS + ": " + authProtocol);
	}

	/**
	 * Checks a plain-text password against a decoded request: equality for PAP, the CHAP response
	 * for CHAP (RFC 2865, 2.2).
	 * @throws RadiusException for MS-CHAPv2 and EAP, which can't be checked this way, or if the
	 *         CHAP attributes are malformed
	 */
	public boolean verifyPassword(String plaintext) throws RadiusException {
		if (plaintext == null || plaintext.length() == 0)
			throw new IllegalArgumentException("password is empty");
		String protocol = getAuthProtocol() == null ? AUTH_PAP : getAuthProtocol();
		if (AUTH_CHAP.equals(protocol))
			return verifyChapPassword(plaintext);
		if (AUTH_PAP.equals(protocol))
			return password != null && MessageDigest.isEqual(RadiusUtil.getUtf8Bytes(password), RadiusUtil.getUtf8Bytes(plaintext));
		throw new RadiusException("verifyPassword: protocol " + protocol + " is not supported");
	}

	/**
	 * Works out the protocol from the attributes of a received request: User-Password means PAP
	 * (the password is revealed into the password field), CHAP-Password means CHAP (the challenge is
	 * CHAP-Challenge, or the Request Authenticator without it), Microsoft MS-CHAP-Challenge with
	 * MS-CHAP2-Response means MS-CHAPv2, EAP-Message means EAP. Without any of them the protocol
	 * stays PAP and the password null.
	 */
	protected void decodeRequestAttributes(String sharedSecret) throws RadiusException {
		RadiusAttribute userPassword = first(getAttributes(USER_PASSWORD));
		RadiusAttribute chapPasswordAttribute = first(getAttributes(CHAP_PASSWORD));
		if (userPassword != null) {
			this.authProtocol = AUTH_PAP;
			this.password = decodePapPassword(userPassword.getAttributeData(), RadiusUtil.getUtf8Bytes(sharedSecret));
		} else if (chapPasswordAttribute != null) {
			this.authProtocol = AUTH_CHAP;
			this.chapPassword = chapPasswordAttribute.getAttributeData();
			RadiusAttribute challenge = first(getAttributes(CHAP_CHALLENGE));
			byte[] authenticator = getAuthenticator();
			this.chapChallenge = challenge != null ? challenge.getAttributeData()
					: authenticator == null ? null : authenticator.clone();
		} else if (!getAttributes(MICROSOFT, MS_CHAP_CHALLENGE).isEmpty()
				&& !getAttributes(MICROSOFT, MS_CHAP2_RESPONSE).isEmpty()) {
			this.authProtocol = AUTH_MS_CHAP_V2;
		} else if (!getAttributes(EAP_MESSAGE).isEmpty()) {
			this.authProtocol = AUTH_EAP;
		}
	}

	/**
	 * Prepares the request for sending: creates a fresh Request Authenticator, then with a
	 * plain-text password set hides it in User-Password (PAP) or puts a new CHAP-Challenge and
	 * CHAP-Password (CHAP). Without a plain-text password the attributes are left as they are
	 * (for CHAP, a challenge that was the old Request Authenticator is kept as CHAP-Challenge).
	 */
	protected void encodeRequestAttributes(String sharedSecret) {
		byte[] oldAuthenticator = getAuthenticator();
		setAuthenticator(createRequestAuthenticator(sharedSecret));
		String protocol = getAuthProtocol() == null ? AUTH_PAP : getAuthProtocol();
		if (AUTH_PAP.equals(protocol)) {
			if (password != null && password.length() > 0) {
				removeAttributes(USER_PASSWORD);
				addAttribute(new RadiusAttribute(USER_PASSWORD,
						encodePapPassword(RadiusUtil.getUtf8Bytes(password), RadiusUtil.getUtf8Bytes(sharedSecret))));
			}
		} else if (AUTH_CHAP.equals(protocol)) {
			if (password != null && password.length() > 0) {
				byte[] challenge = createChapChallenge();
				removeAttributes(USER_PASSWORD);
				removeAttributes(CHAP_PASSWORD);
				removeAttributes(CHAP_CHALLENGE);
				addAttribute(new RadiusAttribute(CHAP_PASSWORD, encodeChapPassword(password, challenge)));
				addAttribute(new RadiusAttribute(CHAP_CHALLENGE, challenge));
			} else if (!getAttributes(CHAP_PASSWORD).isEmpty() && getAttributes(CHAP_CHALLENGE).isEmpty()) {
				byte[] challenge = chapChallenge != null ? chapChallenge : oldAuthenticator;
				if (challenge != null)
					addAttribute(new RadiusAttribute(CHAP_CHALLENGE, challenge.clone()));
			}
		}
	}

	/**
	 * Hides a password (RFC 2865, 5.2): padded with zeros to a multiple of 16 bytes,
	 * c1 = p1 xor MD5(S + RA), ci = pi xor MD5(S + c(i-1)).
	 */
	private byte[] encodePapPassword(byte[] userPass, byte[] sharedSecret) {
		if (userPass.length > PAP_MAX_LENGTH)
			throw new IllegalArgumentException("password longer than " + PAP_MAX_LENGTH + " bytes");
		int length = Math.max(PAP_BLOCK, (userPass.length + PAP_BLOCK - 1) / PAP_BLOCK * PAP_BLOCK);
		byte[] result = Arrays.copyOf(userPass, length);
		byte[] previous = getAuthenticator();
		MessageDigest md5 = getMd5Digest();
		for (int offset = 0; offset < length; offset += PAP_BLOCK) {
			md5.reset();
			md5.update(sharedSecret);
			md5.update(previous);
			byte[] b = md5.digest();
			for (int i = 0; i < PAP_BLOCK; i++)
				result[offset + i] ^= b[i];
			previous = Arrays.copyOfRange(result, offset, offset + PAP_BLOCK);
		}
		return result;
	}

	/**
	 * Reveals a password hidden as in RFC 2865, 5.2, with this request's authenticator; trailing
	 * zero padding is removed and the rest read as UTF-8. With a wrong secret the result is garbage,
	 * not an exception.
	 * @throws RadiusException if the length isn't a multiple of 16 between 16 and 128
	 */
	protected String decodePapPassword(byte[] encryptedPass, byte[] sharedSecret) throws RadiusException {
		if (encryptedPass == null || encryptedPass.length < PAP_BLOCK || encryptedPass.length > PAP_MAX_LENGTH
				|| encryptedPass.length % PAP_BLOCK != 0)
			throw new RadiusException("malformed User-Password attribute: length "
					+ (encryptedPass == null ? 0 : encryptedPass.length) + " is not a multiple of 16 between 16 and 128");
		byte[] authenticator = getAuthenticator();
		if (authenticator == null)
			throw new RadiusException("request authenticator not set");
		byte[] result = new byte[encryptedPass.length];
		byte[] previous = authenticator;
		MessageDigest md5 = getMd5Digest();
		for (int offset = 0; offset < encryptedPass.length; offset += PAP_BLOCK) {
			md5.reset();
			md5.update(sharedSecret);
			md5.update(previous);
			byte[] b = md5.digest();
			for (int i = 0; i < PAP_BLOCK; i++)
				result[offset + i] = (byte) (encryptedPass[offset + i] ^ b[i]);
			previous = Arrays.copyOfRange(encryptedPass, offset, offset + PAP_BLOCK);
		}
		int length = result.length;
		while (length > 0 && result[length - 1] == 0)
			length--;
		return RadiusUtil.getStringFromUtf8(Arrays.copyOf(result, length));
	}

	/**
	 * A new random 16 byte CHAP challenge.
	 */
	private byte[] createChapChallenge() {
		byte[] challenge = new byte[16];
		random.nextBytes(challenge);
		return challenge;
	}

	/**
	 * CHAP-Password (RFC 2865, 5.3): a random CHAP Ident followed by MD5(Ident + password + challenge).
	 */
	private byte[] encodeChapPassword(String plaintext, byte[] chapChallenge) {
		byte chapIdentifier = (byte) random.nextInt(256);
		MessageDigest md5 = getMd5Digest();
		md5.reset();
		md5.update(chapIdentifier);
		md5.update(RadiusUtil.getUtf8Bytes(plaintext));
		byte[] response = md5.digest(chapChallenge);
		byte[] result = new byte[17];
		result[0] = chapIdentifier;
		System.arraycopy(response, 0, result, 1, 16);
		return result;
	}

	/**
	 * Checks the CHAP-Password of a decoded request against a plain-text password.
	 */
	private boolean verifyChapPassword(String plaintext) throws RadiusException {
		if (chapPassword == null || chapPassword.length != 17)
			throw new RadiusException("CHAP-Password must be 17 bytes long");
		if (chapChallenge == null || chapChallenge.length == 0)
			throw new RadiusException("CHAP challenge missing");
		MessageDigest md5 = getMd5Digest();
		md5.reset();
		md5.update(chapPassword[0]);
		md5.update(RadiusUtil.getUtf8Bytes(plaintext));
		byte[] expected = md5.digest(chapChallenge);
		return MessageDigest.isEqual(expected, Arrays.copyOfRange(chapPassword, 1, 17));
	}

	private static RadiusAttribute first(List<RadiusAttribute> list) {
		return list.isEmpty() ? null : list.get(0);
	}
}
