/*
 * Adds two helpers to the tinyradius packet. The first is an attribute lookup that treats most
 * types as single-valued but reassembles EAP-Message fragments. The second computes and stores the
 * Message-Authenticator HMAC. The static forms take any RadiusPacket, so SAAccessRequest reuses
 * them without inheriting from this class.
 */
package com.branonor.radius.server;

import java.nio.ByteBuffer;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.packet.RadiusPacket;

public class SARadiusPacket extends RadiusPacket {

    public SARadiusPacket(int type, int packetIdentifier) {
        super(type, packetIdentifier);
    }

    public SARadiusPacket() {
    }

    /**
     * @param type
     *            Radius attribute type
     * @return Radius attribute, loaded from Radius packet by type
     */
    public RadiusAttribute getAttribute(int type) {
        return getAttribute(type, this);
    }

    @SuppressWarnings("unchecked")
	public static RadiusAttribute getAttribute(int type, RadiusPacket inst) {

		List<RadiusAttribute> attrs = inst.getAttributes(type);
		
        // Every type except EAP-Message is treated as single-valued. More than one occurrence throws, and
        // none returns null.
        if (type != SAAccessRequest.EAP_MESSAGE) {
        	// should have only one occurrence
        	if (attrs.size() > 1)
                throw new RuntimeException("multiple attributes of requested type " + type);
        	if (attrs.size() == 0)
                return null;
        	return attrs.get(0);
        }
		    
		// join together *all* attributes of type EAP-Message

		// buffer large enough for any EAP message
        ByteBuffer bb = ByteBuffer.allocate(0xFFFF);
		// Counts the bytes written. For example, fragments of 253 and 100 bytes give a 353-byte
		// attribute; over 65535 bytes, put throws BufferOverflowException.
		int actualLength = 0;
		for (RadiusAttribute attr : attrs) {

			byte[] chunk = attr.getAttributeData();			
			actualLength += chunk.length;
			bb.put(chunk);
		}
		// copy to store at the exact size
		byte[] data = new byte[actualLength];
		System.arraycopy(bb.array(), 0, data, 0, actualLength);
		// For EAP-Message with no fragments, this yields an attribute with empty data, not null.
		return new RadiusAttribute(type, data);
	}
    
    // computes the Message-Authenticator over the whole packet, using the original Request-Authenticator

    public static RadiusPacket createAndSetHMACAuthenticator(String sharedSecret, byte[] requestAuthenticator, RadiusPacket inst) {

		// Sixteen zero bytes fill the Message-Authenticator slot while the HMAC is computed, so
		// the hashed attribute bytes include that attribute zeroed.
		byte[] hash = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

        inst.addAttribute(new RadiusAttribute(
            inst.getDictionary().getAttributeTypeByName ("Message-Authenticator").getTypeCode(), hash));

        // getBytes() encodes the secret with the platform default charset.
        SecretKeySpec key = new SecretKeySpec(sharedSecret.getBytes(), "ASCII");
        
        byte[] hmac = null;
        
        try {
        	
        	// The RADIUS header is 20 bytes, so a packet with 280 attribute bytes has length 300.
        	int packetLength = 20 + inst.getAttributeBytes().length; 
        	Mac mac = Mac.getInstance("HMACMD5");
        	
            mac.init(key);
            // Fields are fed in wire order: code, identifier, the length as two big-endian bytes
            // (300 gives 0x01, 0x2C), the request authenticator, then the attributes.
            mac.update((byte)inst.getPacketType());
            mac.update((byte)inst.getPacketIdentifier());
            mac.update((byte)(packetLength >> 8));
            mac.update((byte)(packetLength & 0xff));
            mac.update(requestAuthenticator);
    		mac.update(inst.getAttributeBytes(), 0, inst.getAttributeBytes().length);
    		
    		hmac = mac.doFinal();
    		
        } catch (Exception e) {
			e.printStackTrace();
			// If any step fails, the zero placeholder becomes the final value, so the attribute is
			// still present.
			hmac = hash;
		}

        // Removing every Message-Authenticator before re-adding it leaves exactly one attribute,
        // holding the computed value.
        inst.removeAttributes(inst.getDictionary().getAttributeTypeByName ("Message-Authenticator").getTypeCode());

        inst.addAttribute(new RadiusAttribute(
            inst.getDictionary().getAttributeTypeByName ("Message-Authenticator").getTypeCode(), hmac));

        // The same packet object is returned, now mutated.
        return inst;
    }
}
