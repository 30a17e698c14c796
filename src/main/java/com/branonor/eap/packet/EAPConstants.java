package com.branonor.eap.packet;

public class EAPConstants
{
	// Global EAP codes
	public final static byte EAP_CODE_REQUEST  = 1;
	public final static byte EAP_CODE_RESPONSE = 2;
	public final static byte EAP_CODE_SUCCESS  = 3;
	public final static byte EAP_CODE_FAILURE  = 4;

	// EAP authentication types
	public final static byte EAP_TYPE_IDENTITY        = 1;
	public final static byte EAP_TYPE_NOTIFICATION    = 2;
	public final static byte EAP_TYPE_NAK             = 3;
	public final static byte EAP_TYPE_GTC             = 6;
	public final static byte EAP_TYPE_EAPTLS          = 13;
	public final static byte EAP_TYPE_PEAP            = 25; 
	public final static byte EAP_TYPE_NONE            = 0; // EAP TYPE to tell the session not to send an EAP TYPE in the packet
	public final static byte EAP_TYPE_TLV             = 33;

	// PEAP TLS default constants
	public final static byte[]  MS_RESULT_HEADER	  = new byte[]{(byte)0x80, 0x03};
	public final static byte[]  MS_VENDOR_HDR         = new byte[]{(byte)0x00, 0x00, 0x01, 0x37};
	public final static byte RAD_VENDOR_SPECIFIC    = 26;
	public final static byte SEND_KEY                = 16;
	public final static byte RECV_KEY                = 17;
	
	// PEAP TLS packet marks
	public final static byte TLS_START_MARK = 0x20;
	public final static byte TLS_MORE_MARK  = 0x40;
	public final static byte TLS_LENGTH_MARK= (byte) 0x80;
	
	// TLV packet marks
	public final static int TLV_DATA_LENGTH = 11;
	public final static byte TLV_SUCCESS = 0x01;
	public final static byte TLV_FAILURE = 0x02;
}
