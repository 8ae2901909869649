package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;
import java.io.Serializable;

/**
 * A GOOSE frame: a fixed 8-byte header followed by the PDU tag and length.
 */
public class GoosePacket implements Serializable {

	/**
	 * An entry read from the PDU as tag, length, time allowed to live and raw content.
	 */
	public static class GocbRefEntry implements Serializable {
		public int tag;
		public int length;
		public int timeAllowedToLive;
		public byte[] content;
	}

	/**
	 * A single data-set entry kept as tag, length and raw content.
	 */
	public static class GoosePacketEntry implements Serializable {
		public int tag;
		public int length;
		public byte[] content;
	}

	public byte[] data;
	public int remaining_in_header;

	/** app id */
	public int app_id;
	/** length */
	public int length;
	/** reserved 1 */
	public int reserved_1;
	/** reserved 2 */
	public int reserved_2;

	/** goose PDU tag */
	public int goosePduTag;
	/** goose PDU length */
	public int goosePduLength;

	/** references */
	public GocbRefEntry[] refs;
	public byte[] goID;

	/** time value */
	public long time;
	/** data set */
	public byte[] datset;

	/** state number */
	public int stNum;
	/** sequence number */
	public int sqNum;
	/** simulation state */
	public boolean test;
	/** Configuration revision number */
	public int confRev;
	/** needs commission */
	public boolean ndsCom;
	/** number of data set entries */
	public int numDataSetEntries;

	/** list of goose entries */
	public GoosePacketEntry[] entries;

	static final public GoosePacket parse(ByteInputStream in, Packet packet) throws IOException {
		GoosePacket p = new GoosePacket();
		// The header length comes from the Ethernet frame, so the frame parser must call
		// setHeaderLength before dispatching here.
		final int headerLength = packet.getEthernetPacket().getHeaderLength();
		final int pcapLength = packet.getPcapPacket().incl_len;
		// Example: a 60-byte capture minus a 14-byte header gives 46 bytes of GOOSE data, which
		// still includes padding and any FCS.
		final int gooseLength = pcapLength - headerLength;
		// A length mismatch only records error 73 or 74; the read still asks for gooseLength
		// bytes.
		if (in.available() < gooseLength) {
			Utils.setErrorCode(packet, Packet.ERR_LESS_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), gooseLength);
		}
		if (in.available() > gooseLength) {
			Utils.setErrorCode(packet, Packet.ERR_MORE_PAYLOAD_BYTES_THEN_EXPECTED, in.available(), gooseLength);
		}

		// The whole body is copied first, then the header fields are read from the same position.
		p.data = in.readAhead(gooseLength);
		p.app_id = in.readShort();
		p.length = in.readShort();
		p.reserved_1 = in.readShort();
		p.reserved_2 = in.readShort();

		/* tag and length of the goose PDU, one byte each */
		p.goosePduTag = in.readByte();
		// A single-byte length covers only the short form; lengths of 128 or more are not decoded.
		p.goosePduLength = in.readByte();

		return p;
	}

	static final public boolean isValid(Packet packet, GoosePacket goosePacket) {
		return true;
	}

}
