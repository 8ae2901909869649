package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * An 802.11 beacon frame: its fixed fields after the MAC header, then its information elements.
 */
public class Ethernet80211BeaconPacket extends Ethernet80211Packet {

	public byte[] bssId;
	public long timestamp;
	public int beaconInterval;
	public int capabilityInfo;
	public byte[] ssId;
	public byte[] suportedRates;
	public byte[] dsParameterSet;
	public byte[] cfParameterSet;
	public byte[] ibssParameterSet;
	public byte[] tim;
	public byte[] countryInfo;
	public byte[] powerConstraint;
	public byte[] channelSwitch;
	public byte[] quiet;
	public byte[] tpcReport;
	public byte[] ERP;
	public byte[] extendedRates;
	public byte[] robustSecurityReport;

	@Override
	final public void parse(ByteInputStream in, Packet packet) throws IOException {
		packet.setEthernetPacket(this);

		readFrameControl(in);
		setDestMAC(in.readBytes(6));
		setSrcMAC(in.readBytes(6));
		bssId = in.readBytes(6);
		controlSequence = in.readShort(ByteOrder.LITTLE_ENDIAN);
		// The timestamp is 8 bytes, low half first.
		timestamp = in.readUnsignedInt(ByteOrder.LITTLE_ENDIAN) | in.readUnsignedInt(ByteOrder.LITTLE_ENDIAN) << 32;
		beaconInterval = in.readShort(ByteOrder.LITTLE_ENDIAN);
		capabilityInfo = in.readShort(ByteOrder.LITTLE_ENDIAN);
		// Each information element is an id byte, a length byte and that many bytes, up to the FCS
		// in the last 4 bytes; an element with another id is passed over.
		while (in.available() > 4) {
			int id = in.readByte();
			byte[] element = in.readBytes(in.readByte());
			switch (id) {
			case 0:
				ssId = element;
				break;
			case 1:
				suportedRates = element;
				break;
			case 3:
				dsParameterSet = element;
				break;
			case 4:
				cfParameterSet = element;
				break;
			case 5:
				tim = element;
				break;
			case 6:
				ibssParameterSet = element;
				break;
			case 7:
				countryInfo = element;
				break;
			case 32:
				powerConstraint = element;
				break;
			case 35:
				tpcReport = element;
				break;
			case 37:
				channelSwitch = element;
				break;
			case 40:
				quiet = element;
				break;
			case 42:
				ERP = element;
				break;
			case 48:
				robustSecurityReport = element;
				break;
			case 50:
				extendedRates = element;
				break;
			}
		}

		readFCS(in, packet);
	}

	@Override
	public boolean isValid(Packet packet) {
		return false;
	}
}
