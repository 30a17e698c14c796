package com.branonor.eap.packet;

import java.nio.ByteBuffer;

public class EAPPacket
{
	// id, the 'sequence' number of an EAP packet
	private byte id;
	
	// code, request, success, failure
	private byte code;
	
	// type is only used for request and response, Identity/Nak/GTC/PEAP/EAP-TLS/TLV
	private byte type;
	
	// data is only used for request and response; PEAP: flags,length,data
	private byte[] data;
	
	// we need to know if there is a Fragment Length Field
	private boolean skipLength;
	
	public EAPPacket(final byte code, final byte id, final byte eapType, final byte[] data, final int length, final boolean start, final boolean more, final boolean skipLength) throws EAPPacketException
	{
		this.setCode(code);
		this.setId(id);
		this.setType(eapType);
		this.setData(data);
		this.skipLength = skipLength;
		switch(eapType)
		{
		case EAPConstants.EAP_TYPE_EAPTLS:
		case EAPConstants.EAP_TYPE_GTC:
		case EAPConstants.EAP_TYPE_IDENTITY:
			break;
		case EAPConstants.EAP_TYPE_NAK:
			this.addNak(data);
			break;
		case EAPConstants.EAP_TYPE_PEAP:
			this.addPeap(data, length, start, more, skipLength);
			break;
		case EAPConstants.EAP_TYPE_TLV:
			this.addTlv(data[0] == EAPConstants.TLV_SUCCESS);
			break;
		}	
	}

	public EAPPacket(final byte code, final byte id, final byte eapType, final byte[] data) throws EAPPacketException
	{
		this(code, id, eapType, data, data.length, false, false, false);
	}

	public byte getId()
	{
		return this.id;
	}

	public void setId(final byte id)
	{
		this.id = id;
	}

	public byte getCode()
	{
		return this.code;
	}

	public void setCode(final byte code)
	{
		this.code = code;
	}

	public byte getType()
	{
		return this.type;
	}

	public void setType(final byte type)
	{
		this.type = type;
	}

	public byte[] getData()
	{
		return this.data;
	}

	public void setData(final byte[] data)
	{
		this.data = data;
	}
	
	private void addNak(final byte[] nakData) throws EAPPacketException
	{
		if(nakData == null || nakData.length > 1)
			throw new EAPPacketException("Invalid NAK type.");
		else
			this.setData(nakData);
	}
	
	private void addPeap(final byte[] data, final int length, boolean start, boolean more, boolean skipLength)
	{
		int PEAP_HDR_LENGTH = 5;
		byte flags = 0x00;
		if(start)
			flags |= EAPConstants.TLS_START_MARK;
		if(length > 0 && !skipLength) //enable length field
			flags |= EAPConstants.TLS_LENGTH_MARK;
		if(more)
			flags |= EAPConstants.TLS_MORE_MARK;
		ByteBuffer bb = ByteBuffer.allocate(length > 0 ? PEAP_HDR_LENGTH + data.length : 1);
		bb.put(flags);
		if((length > 0) && !skipLength)
		{
			byte[] splitLength = ByteBuffer.allocate(4).putInt(length).array();
			bb.put(splitLength);
		}
		bb.put(data);
		this.setData(bb.array());
	}
	
	private void addTlv(final boolean tlvStatus)
	{
		final int TLV_MSG_LENGTH = 6;
		ByteBuffer bb = ByteBuffer.allocate(TLV_MSG_LENGTH);
		final byte tlv = (byte) (tlvStatus ? EAPConstants.TLV_SUCCESS : EAPConstants.TLV_FAILURE);
		bb.put(EAPConstants.MS_RESULT_HEADER);
		bb.put((byte) 0x00);
		bb.put((byte) 0x02);
		bb.put((byte) 0x00);
		bb.put(tlv);
		this.setData(bb.array());
	}
	
	// render returns a byte array representation of the EAP Packet object
	public byte[] render()
	{
		int EAP_HDR_LENGTH = 5;
		int PLAIN_MSG_HDR_LENGTH = 4;
		
		// PLAIN_MSG_HDR_LENGTH -> code (1 byte)|id (1 byte)|length(2 byte)
		// determine the length of the EAP packet
		int msgLength;
		ByteBuffer bb = ByteBuffer.allocate(PLAIN_MSG_HDR_LENGTH);
		if (type == EAPConstants.EAP_TYPE_NONE) // code,id,length
			msgLength = PLAIN_MSG_HDR_LENGTH;
		else // code,id,length,type,data
			msgLength = EAP_HDR_LENGTH + this.getData().length;
		if(skipLength)
			bb.putInt(msgLength - 4); // packets without the fragment length field announce 4 bytes less
		else
			bb.putInt(msgLength);
		byte msgLengthHigh = bb.array()[2];
		byte msgLengthLow = bb.array()[3];
		bb = ByteBuffer.allocate(msgLength);
		bb.put(getCode());
		bb.put(getId());
		bb.put(msgLengthHigh);
		bb.put(msgLengthLow);
		if (type != EAPConstants.EAP_TYPE_NONE)
			bb.put(getType());
		bb.put(getData());
		
		return bb.array();
	}
}
