/*
 * Stand-in for the modified tinyradius RadiusPacket that the project's code (SAAccessRequest,
 * SARadiusPacket) was written against. It is binary-compatible with
 * org.tinyradius:tinyradius:1.1.3 -- every public and protected constructor, method and field of
 * that version's RadiusPacket exists here with the same signature, so the jar's other classes
 * (RadiusClient, RadiusServer, RadiusProxy, AccountingRequest, CoaRequest...) keep working -- plus
 * the members the project needs:
 *   - RadiusPacket.AccessRequestBuilder and the protected static accessRequestBuilder field, used
 *     by createRadiusPacket(int) (and so by every decodeRequestPacket variant) to create the object
 *     for an Access-Request;
 *   - getAttributeBytes() made public.
 * The bodies were written from RFC 2865 (packet format, Request and Response Authenticator),
 * RFC 2866 (Accounting-Request authenticator, via the jar's AccountingRequest) and RFC 2869 / 3579
 * (Message-Authenticator).
 */
package org.tinyradius.packet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.dictionary.AttributeType;
import org.tinyradius.dictionary.DefaultDictionary;
import org.tinyradius.dictionary.Dictionary;
import org.tinyradius.util.RadiusException;
import org.tinyradius.util.RadiusUtil;

/**
 * A RADIUS packet (RFC 2865, section 3): code, identifier, length, authenticator and attributes.
 * Subclasses AccessRequest, AccountingRequest and CoaRequest add the request specific parts.
 */
public class RadiusPacket {

	public static final int ACCESS_REQUEST = 1;
	public static final int ACCESS_ACCEPT = 2;
	public static final int ACCESS_REJECT = 3;
	public static final int ACCOUNTING_REQUEST = 4;
	public static final int ACCOUNTING_RESPONSE = 5;
	public static final int ACCOUNTING_STATUS = 6;
	public static final int PASSWORD_REQUEST = 7;
	public static final int PASSWORD_ACCEPT = 8;
	public static final int PASSWORD_REJECT = 9;
	public static final int ACCOUNTING_MESSAGE = 10;
	public static final int ACCESS_CHALLENGE = 11;
	public static final int STATUS_SERVER = 12;
	public static final int STATUS_CLIENT = 13;
	public static final int DISCONNECT_REQUEST = 40;
	public static final int DISCONNECT_ACK = 41;
	public static final int DISCONNECT_NAK = 42;
	public static final int COA_REQUEST = 43;
	public static final int COA_ACK = 44;
	public static final int COA_NAK = 45;
	public static final int STATUS_REQUEST = 46;
	public static final int STATUS_ACCEPT = 47;
	public static final int STATUS_REJECT = 48;
	public static final int RESERVED = 255;
	public static final int UNDEFINED = 0;

	/** RFC 2865, section 3: the maximum length of a packet. */
	public static final int MAX_PACKET_LENGTH = 4096;

	/** Code (1), Identifier (1), Length (2) and Authenticator (16). */
	public static final int RADIUS_HEADER_LENGTH = 20;

	private static final int AUTHENTICATOR_LENGTH = 16;
	private static final int VENDOR_SPECIFIC = 26;
	private static final int MESSAGE_AUTHENTICATOR = 80;

	/**
	 * Creates the object that represents a received Access-Request. createRadiusPacket(int) asks the
	 * builder installed in {@link RadiusPacket#accessRequestBuilder}, so that installing a builder
	 * that returns a subclass makes every decoded Access-Request an instance of that subclass.
	 */
	public interface AccessRequestBuilder {
		AccessRequest createAccessRequest();
	}

	/**
	 * The builder used for decoded Access-Requests; by default it creates a plain AccessRequest.
	 * A subclass replaces it, typically from its static initializer. A null value means the default.
	 */
	protected static volatile AccessRequestBuilder accessRequestBuilder = new AccessRequestBuilder() {
		public AccessRequest createAccessRequest() {
			return new AccessRequest();
		}
	};

	private int packetType = UNDEFINED;
	private int packetIdentifier = 0;
	private List<RadiusAttribute> attributes = new ArrayList<RadiusAttribute>();
	private MessageDigest md5Digest = null;
	private byte[] authenticator = null;
	private Dictionary dictionary = DefaultDictionary.getDefaultDictionary();

	private static int nextPacketId = 0;
	private static SecureRandom random = new SecureRandom();

	/**
	 * Creates a packet of the given type with the next packet identifier.
	 */
	public RadiusPacket(int type) {
		this(type, getNextPacketIdentifier(), new ArrayList<RadiusAttribute>());
	}

	public RadiusPacket(int type, int identifier) {
		this(type, identifier, new ArrayList<RadiusAttribute>());
	}

	/**
	 * Creates a packet with a copy of the given attribute list.
	 */
	public RadiusPacket(int type, int identifier, List<? extends RadiusAttribute> attributes) {
		setPacketType(type);
		setPacketIdentifier(identifier);
		setAttributes(attributes);
	}

	/**
	 * Creates a packet of type UNDEFINED with the next packet identifier.
	 */
	public RadiusPacket() {
		this(UNDEFINED, getNextPacketIdentifier(), new ArrayList<RadiusAttribute>());
	}

	// ---------------------------------------------------------------- header

	public int getPacketIdentifier() {
		return packetIdentifier;
	}

	public void setPacketIdentifier(int identifier) {
		if (identifier < 0 || identifier > 255)
			throw new IllegalArgumentException("packet identifier out of bounds: " + identifier);
		this.packetIdentifier = identifier;
	}

	public int getPacketType() {
		return packetType;
	}

	public String getPacketTypeName() {
		switch (getPacketType()) {
			case ACCESS_REQUEST: return "Access-Request";
			case ACCESS_ACCEPT: return "Access-Accept";
			case ACCESS_REJECT: return "Access-Reject";
			case ACCOUNTING_REQUEST: return "Accounting-Request";
			case ACCOUNTING_RESPONSE: return "Accounting-Response";
			case ACCOUNTING_STATUS: return "Accounting-Status";
			case PASSWORD_REQUEST: return "Password-Request";
			case PASSWORD_ACCEPT: return "Password-Accept";
			case PASSWORD_REJECT: return "Password-Reject";
			case ACCOUNTING_MESSAGE: return "Accounting-Message";
			case ACCESS_CHALLENGE: return "Access-Challenge";
			case STATUS_SERVER: return "Status-Server";
			case STATUS_CLIENT: return "Status-Client";
			case DISCONNECT_REQUEST: return "Disconnect-Request";
			case DISCONNECT_ACK: return "Disconnect-ACK";
			case DISCONNECT_NAK: return "Disconnect-NAK";
			case COA_REQUEST: return "CoA-Request";
			case COA_ACK: return "CoA-ACK";
			case COA_NAK: return "CoA-NAK";
			case STATUS_REQUEST: return "Status-Request";
			case STATUS_ACCEPT: return "Status-Accept";
			case STATUS_REJECT: return "Status-Reject";
			case RESERVED: return "Reserved";
			default: return "Unknown (" + getPacketType() + ")";
		}
	}

	public void setPacketType(int type) {
		if (type < 0 || type > 255)
			throw new IllegalArgumentException("packet type out of bounds: " + type);
		this.packetType = type;
	}

	/**
	 * The authenticator of this packet: the Request Authenticator of a request (set when the
	 * request is encoded or decoded) or the Response Authenticator of a response. May be null
	 * before the packet has been encoded or decoded.
	 */
	public byte[] getAuthenticator() {
		return authenticator;
	}

	public void setAuthenticator(byte[] authenticator) {
		if (authenticator != null && authenticator.length != AUTHENTICATOR_LENGTH)
			throw new IllegalArgumentException("authenticator must be 16 bytes long");
		this.authenticator = authenticator;
	}

	public Dictionary getDictionary() {
		return dictionary;
	}

	/**
	 * Sets the dictionary of this packet and of all its attributes.
	 */
	public void setDictionary(Dictionary dictionary) {
		if (dictionary == null)
			throw new IllegalArgumentException("dictionary may not be null");
		this.dictionary = dictionary;
		for (RadiusAttribute attribute : attributes)
			attribute.setDictionary(dictionary);
	}

	// ---------------------------------------------------------------- attributes

	/**
	 * Replaces the attributes of this packet by (a copy of) the given list.
	 */
	public void setAttributes(List<? extends RadiusAttribute> attributes) {
		if (attributes == null)
			throw new IllegalArgumentException("attribute list may not be null");
		List<RadiusAttribute> copy = new ArrayList<RadiusAttribute>(attributes.size());
		for (Object o : attributes) {
			if (!(o instanceof RadiusAttribute))
				throw new IllegalArgumentException("attribute list contains a non-RadiusAttribute element: " + o);
			copy.add((RadiusAttribute) o);
		}
		this.attributes = copy;
	}

	/**
	 * Adds an attribute at the end of the packet. An attribute with a vendor ID (a sub-attribute of
	 * Vendor-Specific) is wrapped in a new Vendor-Specific attribute of that vendor.
	 */
	public void addAttribute(RadiusAttribute attribute) {
		if (attribute == null)
			throw new IllegalArgumentException("attribute may not be null");
		attribute.setDictionary(getDictionary());
		if (attribute.getVendorId() == -1 || attribute instanceof VendorSpecificAttribute) {
			attributes.add(attribute);
		} else {
			VendorSpecificAttribute vsa = new VendorSpecificAttribute(attribute.getVendorId());
			vsa.setDictionary(getDictionary());
			vsa.addSubAttribute(attribute);
			attributes.add(vsa);
		}
	}

	/**
	 * Adds an attribute given by its dictionary name and its value in string form.
	 */
	public void addAttribute(String typeName, String value) {
		if (typeName == null || typeName.length() == 0)
			throw new IllegalArgumentException("type name is empty");
		if (value == null || value.length() == 0)
			throw new IllegalArgumentException("value is empty");
		AttributeType type = getDictionary().getAttributeTypeByName(typeName);
		if (type == null)
			throw new IllegalArgumentException("unknown attribute type '" + typeName + "'");
		RadiusAttribute attribute = RadiusAttribute.createRadiusAttribute(getDictionary(), type.getVendorId(), type.getTypeCode());
		attribute.setAttributeValue(value);
		addAttribute(attribute);
	}

	/**
	 * Removes the given attribute (compared by identity); a vendor sub-attribute is removed from its
	 * Vendor-Specific attribute, which is dropped when it becomes empty.
	 */
	public void removeAttribute(RadiusAttribute attribute) {
		if (attribute == null)
			return;
		for (Iterator<RadiusAttribute> i = attributes.iterator(); i.hasNext();) {
			if (i.next() == attribute) {
				i.remove();
				return;
			}
		}
		if (attribute.getVendorId() != -1) {
			for (Iterator<RadiusAttribute> i = attributes.iterator(); i.hasNext();) {
				RadiusAttribute a = i.next();
				if (a instanceof VendorSpecificAttribute
						&& ((VendorSpecificAttribute) a).getChildVendorId() == attribute.getVendorId()) {
					VendorSpecificAttribute vsa = (VendorSpecificAttribute) a;
					if (containsIdentical(vsa.getSubAttributes(), attribute)) {
						vsa.removeSubAttribute(attribute);
						if (vsa.getSubAttributes().isEmpty())
							i.remove();
						return;
					}
				}
			}
		}
	}

	/**
	 * Removes all top-level attributes of the given type (26 removes every Vendor-Specific).
	 */
	public void removeAttributes(int type) {
		checkAttributeType(type);
		for (Iterator<RadiusAttribute> i = attributes.iterator(); i.hasNext();) {
			if (i.next().getAttributeType() == type)
				i.remove();
		}
	}

	/**
	 * Removes the last top-level attribute of the given type, if any.
	 */
	public void removeLastAttribute(int type) {
		checkAttributeType(type);
		for (int i = attributes.size() - 1; i >= 0; i--) {
			if (attributes.get(i).getAttributeType() == type) {
				attributes.remove(i);
				return;
			}
		}
	}

	/**
	 * Removes all sub-attributes of the given vendor and type; vendorId -1 is the same as
	 * removeAttributes(type).
	 */
	public void removeAttributes(int vendorId, int typeCode) {
		if (vendorId == -1) {
			removeAttributes(typeCode);
			return;
		}
		for (Iterator<RadiusAttribute> i = attributes.iterator(); i.hasNext();) {
			RadiusAttribute a = i.next();
			if (a instanceof VendorSpecificAttribute && ((VendorSpecificAttribute) a).getChildVendorId() == vendorId) {
				VendorSpecificAttribute vsa = (VendorSpecificAttribute) a;
				for (Object sub : vsa.getSubAttributes().toArray()) {
					if (((RadiusAttribute) sub).getAttributeType() == typeCode)
						vsa.removeSubAttribute((RadiusAttribute) sub);
				}
				if (vsa.getSubAttributes().isEmpty())
					i.remove();
			}
		}
	}

	/**
	 * Returns a new list of the top-level attributes of the given type, in packet order (empty if
	 * there is none). It reads the attribute list directly and never calls getAttribute(int), so
	 * subclasses may implement getAttribute(int) on top of it.
	 */
	public List<RadiusAttribute> getAttributes(int attributeType) {
		checkAttributeType(attributeType);
		List<RadiusAttribute> result = new ArrayList<RadiusAttribute>();
		for (RadiusAttribute a : attributes) {
			if (a.getAttributeType() == attributeType)
				result.add(a);
		}
		return result;
	}

	/**
	 * Returns the sub-attributes of the given vendor and type found in all Vendor-Specific
	 * attributes; vendorId -1 is the same as getAttributes(attributeType).
	 */
	public List<RadiusAttribute> getAttributes(int vendorId, int attributeType) {
		if (vendorId == -1)
			return getAttributes(attributeType);
		List<RadiusAttribute> result = new ArrayList<RadiusAttribute>();
		for (VendorSpecificAttribute vsa : getVendorAttributes(vendorId)) {
			for (Object sub : vsa.getSubAttributes()) {
				if (((RadiusAttribute) sub).getAttributeType() == attributeType)
					result.add((RadiusAttribute) sub);
			}
		}
		return result;
	}

	/**
	 * Returns the attribute list of this packet itself (not a copy).
	 */
	public List<RadiusAttribute> getAttributes() {
		return attributes;
	}

	/**
	 * Returns the single top-level attribute of the given type, or null if there is none.
	 * @throws RuntimeException if the packet contains more than one attribute of that type
	 */
	public RadiusAttribute getAttribute(int type) {
		return single(getAttributes(type), type);
	}

	/**
	 * Returns the single sub-attribute of the given vendor and type, or null if there is none;
	 * vendorId -1 is the same as getAttribute(type).
	 * @throws RuntimeException if there is more than one
	 */
	public RadiusAttribute getAttribute(int vendorId, int type) {
		if (vendorId == -1)
			return getAttribute(type);
		return single(getAttributes(vendorId, type), type);
	}

	/**
	 * Returns the single attribute with the given dictionary name, or null.
	 * @throws IllegalArgumentException if the name is not in the dictionary
	 */
	public RadiusAttribute getAttribute(String type) {
		if (type == null || type.length() == 0)
			throw new IllegalArgumentException("type name is empty");
		AttributeType t = getDictionary().getAttributeTypeByName(type);
		if (t == null)
			throw new IllegalArgumentException("unknown attribute type name '" + type + "'");
		return getAttribute(t.getVendorId(), t.getTypeCode());
	}

	/**
	 * Returns the value, in string form, of the single attribute with the given dictionary name, or
	 * null if the packet doesn't contain it.
	 */
	public String getAttributeValue(String type) {
		RadiusAttribute attribute = getAttribute(type);
		return attribute == null ? null : attribute.getAttributeValue();
	}

	/**
	 * Returns the Vendor-Specific attributes of the given vendor, in packet order.
	 */
	public List<VendorSpecificAttribute> getVendorAttributes(int vendorId) {
		List<VendorSpecificAttribute> result = new ArrayList<VendorSpecificAttribute>();
		for (RadiusAttribute a : attributes) {
			if (a instanceof VendorSpecificAttribute && ((VendorSpecificAttribute) a).getChildVendorId() == vendorId)
				result.add((VendorSpecificAttribute) a);
		}
		return result;
	}

	/**
	 * Returns the Vendor-Specific attribute of the given vendor, or null. When the packet carries
	 * several Vendor-Specific attributes of that vendor (NASes often send one per sub-attribute),
	 * the result is a new, detached Vendor-Specific attribute holding all their sub-attributes.
	 */
	public VendorSpecificAttribute getVendorAttribute(int vendorId) {
		List<VendorSpecificAttribute> vsas = getVendorAttributes(vendorId);
		if (vsas.isEmpty())
			return null;
		if (vsas.size() == 1)
			return vsas.get(0);
		VendorSpecificAttribute merged = new VendorSpecificAttribute(vendorId);
		merged.setDictionary(getDictionary());
		for (VendorSpecificAttribute vsa : vsas) {
			for (Object sub : vsa.getSubAttributes())
				merged.addSubAttribute((RadiusAttribute) sub);
		}
		return merged;
	}

	// ---------------------------------------------------------------- encoding

	/**
	 * Encodes this packet as a request: encodeRequestAttributes(sharedSecret) is called, a
	 * Message-Authenticator attribute (if present) is recomputed, the Request Authenticator is
	 * computed by updateRequestAuthenticator and stored in this packet, and the packet is written.
	 */
	public void encodeRequestPacket(OutputStream out, String sharedSecret) throws IOException {
		encodePacket(out, sharedSecret, null);
	}

	/**
	 * Encodes this packet as the response to the given request: a Message-Authenticator attribute
	 * (if present) is recomputed, and the Response Authenticator is computed from the request's
	 * authenticator and stored in this packet.
	 */
	public void encodeResponsePacket(OutputStream out, String sharedSecret, RadiusPacket request) throws IOException {
		if (request == null)
			throw new IllegalArgumentException("request may not be null");
		encodePacket(out, sharedSecret, request);
	}

	/**
	 * Encodes this packet; as a request if request is null, else as the response to request.
	 */
	protected void encodePacket(OutputStream out, String sharedSecret, RadiusPacket request) throws IOException {
		if (out == null)
			throw new IllegalArgumentException("output stream may not be null");
		if (sharedSecret == null || sharedSecret.length() == 0)
			throw new IllegalArgumentException("no shared secret has been set");
		if (request != null && request.getAuthenticator() == null)
			throw new IllegalArgumentException("request authenticator not set");

		if (request == null)
			encodeRequestAttributes(sharedSecret);

		boolean hasMessageAuthenticator = prepareMessageAuthenticator();
		byte[] attributeBytes = getAttributeBytes();
		int packetLength = RADIUS_HEADER_LENGTH + attributeBytes.length;
		if (packetLength > MAX_PACKET_LENGTH)
			throw new IOException("packet too long (" + packetLength + " bytes, maximum " + MAX_PACKET_LENGTH + ")");

		byte[] newAuthenticator;
		if (request == null) {
			if (!hasMessageAuthenticator) {
				newAuthenticator = updateRequestAuthenticator(sharedSecret, packetLength, attributeBytes);
			} else if (getPacketType() == ACCESS_REQUEST || getPacketType() == STATUS_SERVER) {
				// RFC 3579, 3.2: computed over the packet with the (random) Request Authenticator
				newAuthenticator = updateRequestAuthenticator(sharedSecret, packetLength, attributeBytes);
				attributeBytes = fillMessageAuthenticator(sharedSecret, packetLength, newAuthenticator, attributeBytes);
			} else {
				// RFC 5176, 3.5 (and accounting alike): computed with a zero Request Authenticator,
				// which is computed afterwards over the packet including the Message-Authenticator
				attributeBytes = fillMessageAuthenticator(sharedSecret, packetLength, new byte[AUTHENTICATOR_LENGTH], attributeBytes);
				newAuthenticator = updateRequestAuthenticator(sharedSecret, packetLength, attributeBytes);
			}
		} else {
			if (hasMessageAuthenticator)
				attributeBytes = fillMessageAuthenticator(sharedSecret, packetLength, request.getAuthenticator(), attributeBytes);
			newAuthenticator = createResponseAuthenticator(sharedSecret, packetLength, attributeBytes, request.getAuthenticator());
		}
		setAuthenticator(newAuthenticator);

		ByteArrayOutputStream bos = new ByteArrayOutputStream(packetLength);
		bos.write(getPacketType());
		bos.write(getPacketIdentifier());
		bos.write((packetLength >> 8) & 0xff);
		bos.write(packetLength & 0xff);
		bos.write(newAuthenticator);
		bos.write(attributeBytes);
		out.write(bos.toByteArray());
		out.flush();
	}

	/**
	 * Hook called before a request is encoded, for example to hide the password. Does nothing here.
	 */
	protected void encodeRequestAttributes(String sharedSecret) {
	}

	/**
	 * Creates a new, unpredictable Request Authenticator (RFC 2865, section 3): the MD5 hash of the
	 * shared secret and 16 random bytes.
	 */
	protected byte[] createRequestAuthenticator(String sharedSecret) {
		byte[] randomBytes = new byte[AUTHENTICATOR_LENGTH];
		random.nextBytes(randomBytes);
		MessageDigest md5 = getMd5Digest();
		md5.reset();
		md5.update(RadiusUtil.getUtf8Bytes(sharedSecret));
		md5.update(randomBytes);
		return md5.digest();
	}

	/**
	 * Returns the Request Authenticator to send. For packets with a random authenticator
	 * (Access-Request, Status-Server) this is the packet's authenticator, created if not yet set;
	 * AccountingRequest and CoaRequest override it to compute it over the packet.
	 */
	protected byte[] updateRequestAuthenticator(String sharedSecret, int packetLength, byte[] attributes) {
		if (authenticator == null)
			authenticator = createRequestAuthenticator(sharedSecret);
		return authenticator;
	}

	/**
	 * Response Authenticator (RFC 2865, section 3):
	 * MD5(Code + Identifier + Length + RequestAuthenticator + Attributes + Secret).
	 */
	protected byte[] createResponseAuthenticator(String sharedSecret, int packetLength, byte[] attributes, byte[] requestAuthenticator) {
		MessageDigest md5 = getMd5Digest();
		md5.reset();
		md5.update((byte) getPacketType());
		md5.update((byte) getPacketIdentifier());
		md5.update((byte) (packetLength >> 8));
		md5.update((byte) (packetLength & 0xff));
		md5.update(requestAuthenticator, 0, requestAuthenticator.length);
		md5.update(attributes, 0, attributes.length);
		md5.update(RadiusUtil.getUtf8Bytes(sharedSecret));
		return md5.digest();
	}

	/**
	 * Returns the encoded attribute section: the wire bytes of all attributes, in order.
	 * @throws IllegalStateException if an attribute doesn't fit in the 255 byte attribute length
	 */
	public byte[] getAttributeBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream(MAX_PACKET_LENGTH);
		for (RadiusAttribute a : attributes) {
			byte[] data = a.writeAttribute();
			if (data.length > 255)
				throw new IllegalStateException("attribute too long (" + data.length + " bytes, maximum 255): " + a.getAttributeType());
			bos.write(data, 0, data.length);
		}
		return bos.toByteArray();
	}

	// ---------------------------------------------------------------- decoding

	/**
	 * Reads a request from the stream, using the default dictionary.
	 */
	public static RadiusPacket decodeRequestPacket(InputStream in, String sharedSecret) throws IOException, RadiusException {
		return decodePacket(DefaultDictionary.getDefaultDictionary(), in, sharedSecret, null, UNDEFINED);
	}

	/**
	 * Reads a request from the stream, using the default dictionary. forceType is UNDEFINED to
	 * accept any type, RESERVED to parse the packet without using the shared secret (no
	 * authenticator check and no decodeRequestAttributes; RadiusServer does this to find the
	 * client before it knows its secret), or a packet type the request must have.
	 */
	public static RadiusPacket decodeRequestPacket(InputStream in, String sharedSecret, int forceType) throws IOException, RadiusException {
		return decodePacket(DefaultDictionary.getDefaultDictionary(), in, sharedSecret, null, forceType);
	}

	/**
	 * Reads the response to the given request, using the request's dictionary, and checks its
	 * identifier, Response Authenticator and Message-Authenticator (if present).
	 */
	public static RadiusPacket decodeResponsePacket(InputStream in, String sharedSecret, RadiusPacket request) throws IOException, RadiusException {
		if (request == null)
			throw new IllegalArgumentException("request may not be null");
		return decodePacket(request.getDictionary(), in, sharedSecret, request, UNDEFINED);
	}

	public static RadiusPacket decodeRequestPacket(Dictionary dictionary, InputStream in, String sharedSecret) throws IOException, RadiusException {
		return decodePacket(dictionary, in, sharedSecret, null, UNDEFINED);
	}

	public static RadiusPacket decodeResponsePacket(Dictionary dictionary, InputStream in, String sharedSecret, RadiusPacket request) throws IOException, RadiusException {
		if (request == null)
			throw new IllegalArgumentException("request may not be null");
		return decodePacket(dictionary, in, sharedSecret, request, UNDEFINED);
	}

	protected static RadiusPacket decodePacket(Dictionary dictionary, InputStream in, String sharedSecret, RadiusPacket request) throws IOException, RadiusException {
		return decodePacket(dictionary, in, sharedSecret, request, UNDEFINED);
	}

	/**
	 * Reads a packet from the stream: a request if request is null, else the response to request.
	 * Octets after the length given in the header are ignored (RFC 2865, section 3). The object for
	 * a request comes from createRadiusPacket(type), so an Access-Request is created by the
	 * installed AccessRequestBuilder. See decodeRequestPacket(InputStream, String, int) for forceType.
	 */
	public static RadiusPacket decodePacket(Dictionary dictionary, InputStream in, String sharedSecret, RadiusPacket request, int forceType) throws IOException, RadiusException {
		if (in == null)
			throw new IllegalArgumentException("input stream may not be null");
		if (dictionary == null)
			dictionary = DefaultDictionary.getDefaultDictionary();
		boolean parseOnly = request == null && forceType == RESERVED;
		if (!parseOnly && (sharedSecret == null || sharedSecret.length() == 0))
			throw new IllegalArgumentException("no shared secret has been set");
		if (request != null && request.getAuthenticator() == null)
			throw new IllegalArgumentException("request authenticator not set");

		DataInputStream din = new DataInputStream(in);
		byte[] header = new byte[RADIUS_HEADER_LENGTH];
		byte[] attributeData;
		try {
			din.readFully(header);
			int length = ((header[2] & 0xff) << 8) | (header[3] & 0xff);
			if (length < RADIUS_HEADER_LENGTH || length > MAX_PACKET_LENGTH)
				throw new RadiusException("bad packet: invalid length " + length);
			attributeData = new byte[length - RADIUS_HEADER_LENGTH];
			din.readFully(attributeData);
		} catch (EOFException e) {
			throw new RadiusException("bad packet: shorter than its header or its length field says");
		}
		int type = header[0] & 0xff;
		int identifier = header[1] & 0xff;
		int packetLength = RADIUS_HEADER_LENGTH + attributeData.length;
		byte[] packetAuthenticator = new byte[AUTHENTICATOR_LENGTH];
		System.arraycopy(header, 4, packetAuthenticator, 0, AUTHENTICATOR_LENGTH);

		if (request != null && identifier != request.getPacketIdentifier())
			throw new RadiusException("bad packet: invalid packet identifier (request: "
					+ request.getPacketIdentifier() + ", response: " + identifier + ")");
		if (request == null && forceType != UNDEFINED && forceType != RESERVED && type != forceType)
			throw new RadiusException("bad packet: unexpected packet type " + type + " (expected " + forceType + ")");

		List<RadiusAttribute> decoded = parseAttributes(dictionary, attributeData);

		RadiusPacket packet = request == null ? createRadiusPacket(type) : new RadiusPacket(type, identifier);
		packet.setPacketType(type);
		packet.setPacketIdentifier(identifier);
		packet.dictionary = dictionary;
		packet.attributes = decoded;
		packet.authenticator = packetAuthenticator;

		if (request == null) {
			if (!parseOnly) {
				packet.checkRequestAuthenticator(sharedSecret, packetLength, attributeData);
				packet.decodeRequestAttributes(sharedSecret);
			}
		} else {
			packet.checkResponseAuthenticator(sharedSecret, packetLength, attributeData, request.getAuthenticator());
			packet.checkResponseMessageAuthenticator(sharedSecret, packetLength, attributeData, request.getAuthenticator());
		}
		return packet;
	}

	/**
	 * Parses the attribute section, checking every attribute length.
	 */
	private static List<RadiusAttribute> parseAttributes(Dictionary dictionary, byte[] data) throws RadiusException {
		List<RadiusAttribute> result = new ArrayList<RadiusAttribute>();
		int pos = 0;
		while (pos < data.length) {
			if (pos + 2 > data.length)
				throw new RadiusException("bad packet: truncated attribute at offset " + pos);
			int attributeType = data[pos] & 0xff;
			int attributeLength = data[pos + 1] & 0xff;
			if (attributeLength < 2 || pos + attributeLength > data.length)
				throw new RadiusException("bad packet: invalid length " + attributeLength + " of attribute " + attributeType);
			RadiusAttribute attribute = RadiusAttribute.createRadiusAttribute(dictionary, -1, attributeType);
			attribute.setDictionary(dictionary);
			try {
				attribute.readAttribute(data, pos, attributeLength);
			} catch (RuntimeException e) {
				throw new RadiusException("bad packet: malformed attribute " + attributeType + ": " + e);
			}
			result.add(attribute);
			pos += attributeLength;
		}
		return result;
	}

	/**
	 * Returns a new packet object for a request of the given type: the AccessRequestBuilder's
	 * object for Access-Request, AccountingRequest for Accounting-Request, CoaRequest for
	 * CoA-Request and Disconnect-Request, and a plain RadiusPacket otherwise.
	 */
	public static RadiusPacket createRadiusPacket(int type) {
		RadiusPacket packet;
		switch (type) {
			case ACCESS_REQUEST:
				AccessRequestBuilder builder = accessRequestBuilder;
				AccessRequest accessRequest = builder == null ? null : builder.createAccessRequest();
				packet = accessRequest == null ? new AccessRequest() : accessRequest;
				break;
			case ACCOUNTING_REQUEST:
				packet = new AccountingRequest();
				break;
			case COA_REQUEST:
			case DISCONNECT_REQUEST:
				packet = new CoaRequest(type);
				break;
			default:
				packet = new RadiusPacket();
				break;
		}
		packet.setPacketType(type);
		return packet;
	}

	/**
	 * Checks the Request Authenticator of a received request. Access-Request authenticators are
	 * random, so nothing is checked here; AccountingRequest overrides it.
	 */
	protected void checkRequestAuthenticator(String sharedSecret, int packetLength, byte[] attributes) throws RadiusException {
	}

	/**
	 * Hook called after a request has been decoded, for example to reveal the password.
	 * Does nothing here.
	 */
	protected void decodeRequestAttributes(String sharedSecret) throws RadiusException {
	}

	/**
	 * Checks the Response Authenticator of a received response against the request's authenticator.
	 */
	protected void checkResponseAuthenticator(String sharedSecret, int packetLength, byte[] attributes, byte[] requestAuthenticator) throws RadiusException {
		byte[] expected = createResponseAuthenticator(sharedSecret, packetLength, attributes, requestAuthenticator);
		if (!MessageDigest.isEqual(expected, getAuthenticator()))
			throw new RadiusException("response authenticator invalid");
	}

	/**
	 * Returns this packet's MD5 digest, created on first use.
	 */
	protected MessageDigest getMd5Digest() {
		if (md5Digest == null) {
			try {
				md5Digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				throw new RuntimeException("MD5 digest not available", e);
			}
		}
		return md5Digest;
	}

	public static synchronized int getNextPacketIdentifier() {
		nextPacketId = (nextPacketId + 1) & 0xff;
		return nextPacketId;
	}

	/**
	 * The packet type name and identifier, then one line per attribute.
	 */
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append(getPacketTypeName());
		s.append(", ID ");
		s.append(getPacketIdentifier());
		for (RadiusAttribute attribute : attributes) {
			s.append('\n');
			s.append(attribute.toString());
		}
		return s.toString();
	}

	// ---------------------------------------------------------------- Message-Authenticator (RFC 2869, 5.14)

	/**
	 * If the packet has a Message-Authenticator, keeps one, zeroes it and returns true.
	 */
	private boolean prepareMessageAuthenticator() {
		boolean found = false;
		for (Iterator<RadiusAttribute> i = attributes.iterator(); i.hasNext();) {
			RadiusAttribute a = i.next();
			if (a.getAttributeType() == MESSAGE_AUTHENTICATOR) {
				if (found) {
					i.remove();
				} else {
					a.setAttributeData(new byte[AUTHENTICATOR_LENGTH]);
					found = true;
				}
			}
		}
		return found;
	}

	/**
	 * Computes HMAC-MD5 over the packet (with the zeroed Message-Authenticator and the given
	 * authenticator), stores it in the Message-Authenticator attribute and returns the new
	 * attribute bytes.
	 */
	private byte[] fillMessageAuthenticator(String sharedSecret, int packetLength, byte[] authenticatorForHmac, byte[] attributeBytes) {
		byte[] hmac = messageAuthenticator(sharedSecret, getPacketType(), getPacketIdentifier(), packetLength, authenticatorForHmac, attributeBytes);
		for (RadiusAttribute a : attributes) {
			if (a.getAttributeType() == MESSAGE_AUTHENTICATOR) {
				a.setAttributeData(hmac);
				break;
			}
		}
		return getAttributeBytes();
	}

	/**
	 * Checks a Message-Authenticator in a received response, if there is one (RFC 3579, 3.2).
	 */
	private void checkResponseMessageAuthenticator(String sharedSecret, int packetLength, byte[] attributeData, byte[] requestAuthenticator) throws RadiusException {
		int pos = 0;
		while (pos + 2 <= attributeData.length) {
			int attributeType = attributeData[pos] & 0xff;
			int attributeLength = attributeData[pos + 1] & 0xff;
			if (attributeType == MESSAGE_AUTHENTICATOR) {
				if (attributeLength != 2 + AUTHENTICATOR_LENGTH)
					throw new RadiusException("bad packet: Message-Authenticator must be 16 bytes long");
				byte[] received = new byte[AUTHENTICATOR_LENGTH];
				System.arraycopy(attributeData, pos + 2, received, 0, AUTHENTICATOR_LENGTH);
				byte[] zeroed = attributeData.clone();
				for (int i = 0; i < AUTHENTICATOR_LENGTH; i++)
					zeroed[pos + 2 + i] = 0;
				byte[] expected = messageAuthenticator(sharedSecret, getPacketType(), getPacketIdentifier(), packetLength, requestAuthenticator, zeroed);
				if (!MessageDigest.isEqual(expected, received))
					throw new RadiusException("Message-Authenticator invalid");
				return;
			}
			pos += Math.max(attributeLength, 2);
		}
	}

	private static byte[] messageAuthenticator(String sharedSecret, int type, int identifier, int packetLength, byte[] authenticator, byte[] attributeBytes) {
		try {
			Mac mac = Mac.getInstance("HmacMD5");
			mac.init(new SecretKeySpec(RadiusUtil.getUtf8Bytes(sharedSecret), "HmacMD5"));
			mac.update((byte) type);
			mac.update((byte) identifier);
			mac.update((byte) (packetLength >> 8));
			mac.update((byte) (packetLength & 0xff));
			mac.update(authenticator, 0, authenticator.length);
			mac.update(attributeBytes, 0, attributeBytes.length);
			return mac.doFinal();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("HmacMD5 not available", e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException("invalid shared secret for HmacMD5", e);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static void checkAttributeType(int type) {
		if (type < 1 || type > 255)
			throw new IllegalArgumentException("attribute type out of bounds: " + type);
	}

	private static RadiusAttribute single(List<RadiusAttribute> list, int type) {
		if (list.isEmpty())
			return null;
		if (list.size() > 1)
			throw new RuntimeException("multiple attributes of requested type " + type);
		return list.get(0);
	}

	private static boolean containsIdentical(List<?> list, Object o) {
		for (Object e : list) {
			if (e == o)
				return true;
		}
		return false;
	}
}
