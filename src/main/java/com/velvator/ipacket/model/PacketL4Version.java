/*
 * Maps an IP version number to a constant; TcpPacket and UdpPacket compare against IPv4 to decide
 * whether they can build a pseudo header.
 */
package com.velvator.ipacket.model;

public enum PacketL4Version {
	IpReserved0(0, "Reserved [RFC4928]"),
	IpReserved1(1, "Reserved [RFC4928]"),
	IpUnassigned2(2, "Unassigned"),
	IpUnassigned3(3, "Unassigned"),
	IPv4(4, " Internet Protocol [RFC791]"),
	ST(5, "ST Datagram Mode [RFC1190]"),
	IPv6(6, "Internet Protocol version 6 [RFC1752]"),
	TP_IX(7, "TP/IX: The Next Internet [RFC1475]"),
	PIP(8, "The P Internet Protocol [RFC1621]"),
	TUBA(9, "TUBA [RFC1347]"),
	UNKNOWN(255, "Not part of the standard"),
	;

	private final int number;
	private final String description;

	PacketL4Version(int number, String description) {
		this.number = number;
		this.description = description;
	}

	public int getNumber() {
		return number;
	}

	public String getDescription() {
		return description;
	}

	public static PacketL4Version findByNumber(int number) {
		for (PacketL4Version v : PacketL4Version.values()) {
			if (v.getNumber() == number) {
				return v;
			}
		}
		// Numbers from 10 to 254, and negative numbers, land here silently, while 255 matches
		// UNKNOWN directly.
		return UNKNOWN;

	}

}
