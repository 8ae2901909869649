package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.IPChecksum;
import com.velvator.ipacket.utils.Utils;

import java.io.IOException;

/**
 * An 802.11 beacon frame, read as a fixed sequence of fields after the MAC header.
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
		final Ethernet80211BeaconPacket r = this;

		// The frame-control word is split by bit position: version in bits 14-15, type in bits
		// 12-13, subtype in bits 10-13, flags in the low 8 bits.
		int frameControl = in.readShort();
		r.protocolVersion = (byte) ((frameControl >> 14) & 0x03);
		r.protocolType = (byte) ((frameControl >> 12) & 0x03);
		r.protocolSubtype = (byte) ((frameControl >> 10) & 0x0f);
		r.controlFlags = (short) (frameControl & 0xff);
		r.durationId = in.readShort();
		r.setDestMAC(in.readBytes(6));
		r.setSrcMAC(in.readBytes(6));
		r.bssId = in.readBytes(6);
		r.controlSequence = in.readShort();
		r.timestamp = in.readLong();
		r.beaconInterval = in.readShort();
		r.capabilityInfo = in.readShort();
		// Reads of length 0 leave variable-length elements such as the SSID empty; the
		// fixed-length reads after them start directly after the capability field.
		r.ssId = in.readBytes(0);
		r.suportedRates = in.readBytes(0);
		r.dsParameterSet = in.readBytes(2);
		r.cfParameterSet = in.readBytes(8);
		r.ibssParameterSet = in.readBytes(4);
		r.tim = in.readBytes(0);
		r.countryInfo = in.readBytes(0);
		r.powerConstraint = in.readBytes(3);
		r.channelSwitch = in.readBytes(6);
		r.quiet = in.readBytes(8);
		r.tpcReport = in.readBytes(4);
		r.ERP = in.readBytes(3);
		r.extendedRates = in.readBytes(0);
		r.robustSecurityReport = in.readBytes(0);

		// The last 4 bytes are taken as the FCS; fewer than 4 remaining bytes is recorded as error
		// 3.
		if (in.available() >= 4) {
			r.setFCS(in.readInt());
			// The calculated value is computed over the whole captured packet.
			r.setCalculated_fcs(IPChecksum.calculate(packet.getPacket(), packet.getPacket().length, -1));
			if (r.getFCS() != r.getCalculated_fcs()) {
			}
		} else {
			Utils.setErrorCode(packet, 3, in.available());
		}
		// Any bytes left after the FCS are recorded as error 7.
		if (in.available() > 0) {
			Utils.setErrorCode(packet, 7, in.available());
		}
	}

	@Override
	public boolean isValid(Packet packet) {
		return false;
	}
}
