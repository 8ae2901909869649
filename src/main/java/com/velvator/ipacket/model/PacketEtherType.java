/*
 * Maps 16-bit EtherType numbers to named constants with a readable description, and resolves a
 * number back to its constant by linear search.
 */
package com.velvator.ipacket.model;

/**
 * List of Ethernet Type frame types.
 *
 */
public enum PacketEtherType {
	/**
	 * -1 lies outside the 0 to 0xFFFF range, so it cannot collide with a real type field; it is
	 * also what findByNumber returns for any unmatched number.
	 */
	UNKNOWN(-1, ""),
    ET_BEACON(0x0008, "(Beacon)"),
	ET_IPv4(0x0800, "(IPv4)"),
	ET_P_IP(0x8000, "Internet Protocol"),
	ET_IPv6(0x86DD, "Internet Protocol Version 6 (IPv6)"),
	ET_ARP(0x0806, "Address Resolution Protocol (ARP)"),
	ET_CDP(0x2000, "Cisco Discovery Protocol"),
	ET_IETF(0x22F3, "IETF TRILL Protocol"),
	ET_DECNET(0x6003, "DECnet Phase IV"),
	ET_802_1Q(0x8100, "VLAN-tagged frame (IEEE 802.1Q) & Shortest Path Bridging IEEE"),
    /**
     * Like UNKNOWN, this entry has an empty description.
     */
    ET_802_3(0xA488, ""),
	ET_WAKE(0x0842, "Wake-on-LAN[3]"),
	ET_RARP(0x8035, "Reverse Address Resolution Protocol"),
	ET_ETHERTALK(0x809B, "AppleTalk (Ethertalk)"),
	ET_APPLETALK(0x80F3, "AppleTalk Address Resolution Protocol (AARP)"),
	ET_IPX1(0x8137, "IPX"),
	ET_IPX(0x8138, "IPX"),
	ET_QNX(0x8204, "QNX Qnet"),
	ET_FLOW_CONTROL(0x8808, "Ethernet flow control"),
	ET_802_3_SLOW(0x8809, "Slow Protocols (IEEE 802.3)"),
	ET_COBRA_NET(0x8819, "CobraNet"),
	ET_MPLS_UNICAST(0x8847, "MPLS unicast"),
	ET_MPLS(0x8848, "MPLS multicast"),
	ET_PPPoE(0x8863, "PPPoE Discovery Stage"),
	ET_PPPoESession(0x8864, "PPPoE Session Stage"),
	ET_JUMBO(0x8870, "Jumbo Frames[2]"),
	ET_HomePlug(0x887B, "HomePlug 1.0 MME"),
	ET_EAP(0x888E, "EAP over LAN (IEEE 802.1X)"),
	ET_PROFINET(0x8892, "PROFINET Protocol"),
	ET_HyperSCSI(0x889A, "HyperSCSI (SCSI over Ethernet)"),
	ET_ATA(0x88A2, "ATA over Ethernet"),
	ET_EtherCAT(0x88A4, "EtherCAT Protocol"),
	ET_Powerlink(0x88AB, "Ethernet Powerlink[citation needed]"),
	ET_GOOSE(0x88B8, "IEC 61850/GOOSE"),
	ET_LLDP(0x88CC, "Link Layer Discovery Protocol (LLDP)"),
	ET_SERCOS(0x88CD, "SERCOS III"),
	ET_HomePlugAV(0x88E1, "HomePlug AV MME[citation needed]"),
	ET_MRP(0x88E3, "Media Redundancy Protocol (IEC62439-2)"),
	ET_MAC(0x88E5, "MAC security (IEEE 802.1AE)"),
	ET_1588(0x88F7, "Precision Time Protocol (IEEE 1588)"),
	ET_CFM(0x8902, "IEEE 802.1ag Connectivity Fault Management (CFM) Protocol / ITU-T Recommendation Y.1731 (OAM)"),
	ET_FCoE(0x8906, "Fibre Channel over Ethernet (FCoE)"),
	ET_FCoEI(0x8914, "FCoE Initialization Protocol"),
	ET_RoCE(0x8915, "RDMA over Converged Ethernet (RoCE)"),
	ET_HSR(0x892F, "High-availability Seamless Redundancy (HSR)"),
	ET_ECTP(0x9000, "Ethernet Configuration Testing Protocol[6]"),
	ET_QinQ(0x9100, "Q-in-Q"),
	ET_LLT(0xCAFE, "Veritas Low Latency Transport (LLT)[7] for Veritas Cluster Server"),
	RESERVED(0xFFFF, "Reserved.");

	private final int number;
	private final String description;

	/**
	 * Private by enum rule; both fields are final, so each constant's number and description are
	 * fixed.
	 */
	private PacketEtherType(int number, String description) {
		this.number = number;
		this.description = description;
	}

	/**
	 * @return the number
	 */
	public int getNumber() {
		return number;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose number matches,
	 * else UNKNOWN; all numbers are distinct, so at most one can match. Pass the type field as an
	 * unsigned value: 0x86DD is 34525 and finds ET_IPv6, but the same bytes read as a signed short
	 * give -31011 and yield UNKNOWN.
	 */
	public static PacketEtherType findByNumber(int number) {
		for (PacketEtherType v : values()) {
			if (v.getNumber() == number) {
				return v;
			}
		}
		return UNKNOWN;
	}
}
