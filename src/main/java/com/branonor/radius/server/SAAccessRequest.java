/*
 * Specializes the tinyradius access request so that it also recognizes PEAP. A static initializer
 * installs a builder, so packets the library decodes after this class loads become instances of
 * this class. decodeRequestAttributes picks PAP, CHAP or PEAP from the attributes present.
 * Attribute lookups go through SARadiusPacket, which rejects duplicate single-valued attributes
 * and concatenates EAP-Message fragments. The protocol object for logging or for a session is
 * derived by a shared RadiusAuthenticationProtocolDecoder.
 */
package com.branonor.radius.server;

import com.branonor.radius.core.RadiusClient;
import com.branonor.radius.core.RadiusSession;
import com.branonor.radius.core.ServerConfig;
import com.branonor.radius.server.protocols.BaseRadiusAuthenticationProtocol;
import com.branonor.radius.server.protocols.MsChapV2;
import com.branonor.radius.server.protocols.RadiusAuthenticationProtocolDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusUtil;

/**
 * Extends AccessRequest base class by adding authentication type to make
 * decision of the RADIUS authentication work flow.
 */
public class SAAccessRequest extends AccessRequest {
	public static final String AUTH_PEAP = "peap";
	private static final Logger logger = LoggerFactory.getLogger(SAAccessRequest.class);
	/**
	 * One decoder, configured with the MsChapV2 class, is shared by every instance.
	 */
	private static RadiusAuthenticationProtocolDecoder RADIUS_PROTOCOL_DECODER =
        new RadiusAuthenticationProtocolDecoder(MsChapV2.class);
	
	
	@Override
	public void setAuthProtocol(String authProtocol) {
		// AUTH_PAP and AUTH_CHAP are inherited constants. Null or any other value throws, so
		// authProtocol only ever holds one of the three names.
		if (authProtocol != null && (authProtocol.equals(AUTH_PAP) || authProtocol.equals(AUTH_CHAP) || authProtocol.equals(AUTH_PEAP))) {
			this.authProtocol = authProtocol;
		} else {
			throw new IllegalArgumentException("protocol must be pap or chap or peap");
		}
	}
	
	/**
	 * Throws when no protocol is set yet, so call it only after decodeRequestAttributes has run.
	 */
	public boolean isAuthEAPFamily() {
		if (this.getAuthProtocol() != null) {
			return (this.getAuthProtocol().equals(AUTH_PEAP));
		} else {
			throw new IllegalArgumentException("Auth. protocol is not set!");
		}
	}
	
	public byte[] getEapResponse() {
		return eapResponse;
	}

	public void setEapResponse(byte[] eapResponse) {
		this.eapResponse = eapResponse;
	}

	private byte[] eapResponse = null;

	/**
	 * installs an AccessRequestBuilder which creates specialized AccessRequest
	 */
	static {
		// Replaces the inherited static builder. It takes effect only once this class is
		// initialized, so requests decoded before that are plain AccessRequest objects.
		accessRequestBuilder = new RadiusPacket.AccessRequestBuilder() {
			public AccessRequest createAccessRequest() {
				return new SAAccessRequest();
			}
		};
	}
	
	@Override
	protected void decodeRequestAttributes(String sharedSecret) throws RadiusException
	{
		// Each lookup uses the overridden getAttribute, so a repeated User-Password, CHAP-Password
		// or CHAP-Challenge attribute throws instead of being silently chosen.
		RadiusAttribute userPassword = getAttribute(2);
		RadiusAttribute chapPassword = getAttribute(3);
		RadiusAttribute chapChallenge = getAttribute(60);
		RadiusAttribute eapMessage = getAttribute(EAP_MESSAGE);

		// In proxy mode the request is marked PAP, and no password is decoded from the attributes.
		if (ServerConfig.getInstance().isProxy()) {
			setAuthProtocol(AUTH_PAP);
		} else {
			if (userPassword != null) { // pap
				setAuthProtocol(AUTH_PAP);
				// The password is decoded with the shared secret and then written back as plain
				// UTF-8 bytes, so later reads of the attribute see the decoded value.
				password = decodePapPassword(userPassword.getAttributeData(), RadiusUtil.getUtf8Bytes(sharedSecret));
				// re-set decoded password to attribute
				userPassword.setAttributeData(RadiusUtil.getUtf8Bytes(password));
			} else if (chapPassword != null
					&& (this.chapPassword = chapPassword.getAttributeData()).length > 0
					&& (this.chapChallenge = chapChallenge != null ? chapChallenge.getAttributeData() : getAuthenticator()).length > 0) { // chap
				// Reached when CHAP-Password exists; the condition has already stored its data and the
				// challenge (CHAP-Challenge, or the Request Authenticator without it) in the fields,
				// and both arrays are non-empty.
				setAuthProtocol(AUTH_CHAP);
			} else if (eapMessage != null && (this.eapMessage = eapMessage.getAttributeData()).length > 0) { // peap
				// The eapMessage field now holds the concatenated data of every EAP-Message
				// attribute in the packet.
				setAuthProtocol(AUTH_PEAP);
			} else { // try to default to PAP
				// When no credential attribute matches, the request is marked PAP and the password
				// field is left untouched.
				setAuthProtocol(AUTH_PAP);
			}
		}
	}
	
	public byte[] getEapMessage() {
		return eapMessage;
	}

	public void setEapMessage(byte[] eapMessage) {
		this.eapMessage = eapMessage;
	}

	private byte[] eapMessage;
	/**
	 * Type code for EAP-Message; SARadiusPacket uses it to join fragments.
	 */
	protected static final int EAP_MESSAGE = 79;

    /**
     * @param type
     *            Radius attribute type
     * @return Radius attribute, loaded from Radius packet by type
     */
    @Override
    public RadiusAttribute getAttribute(int type) {
        // Delegation gives this request the same duplicate rejection and EAP-Message joining as
        // SARadiusPacket.
        return SARadiusPacket.getAttribute(type, this);
    }
    
    
    public String printAuthenticationProtocolName() {
        // Decodes against a new, empty RadiusClient rather than a session's client, only to obtain
        // a printable name.
        return decodeRadiusProtocol(new RadiusClient()).printName();
    }

    public void addAuthenticationProtocolTo(RadiusSession session) {
        // Unlike printAuthenticationProtocolName, this decodes with the session's own client
        // before attaching the result.
        session.addAuthenticationProtocol(decodeRadiusProtocol(session.getRadiusClient()));
    }
    
    private BaseRadiusAuthenticationProtocol decodeRadiusProtocol(final RadiusClient radiusClient) {
        return RADIUS_PROTOCOL_DECODER.decode(this, radiusClient);
    }
}
