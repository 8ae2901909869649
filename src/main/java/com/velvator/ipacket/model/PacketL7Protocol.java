/*
 * Names application protocols by well-known port. TcpPacket.getL7Protocol passes the lower of a
 * segment's two ports, and SNMPPacket reads the SNMP constant's port, 161, to classify UDP
 * datagrams. Some constants share a port, so a lookup by port can only reach the first constant of
 * each such pair.
 */
package com.velvator.ipacket.model;

public enum PacketL7Protocol {
	/**
	 * UNKNOWN carries port -1, which is below every other constant's port.
	 */
	UNKNOWN(-1, ""),
	BOOTPS(67, "Bootstrap Protocol (Server)"),
	BOOTPC(68, "Bootstrap Protocol (Client)"),
	DNS(53, "Domain Name System"),
	DHCP(67, "Dynamic Host Configuration Protocol"),
	ECHO_UDP(7, "Echo service on UDP"),
	/**
	 * ECHO follows ECHO_UDP on port 7, so it can be reached only by name, for example through
	 * valueOf("ECHO").
	 */
	ECHO(7, "Echo service on TCP"),
	FTP(20, "File Transfer Protocol"),
	FTPC(21, "File Transfer Protocol Control"),
	Finger(79, "which gives user profile information"),
	Gopher(70, "Hierarchical hyperlinkable protocol"),
	HTTP(80, "Hypertext Transfer Protocol"),
	HTTPS(443, "Hypertext Transfer Protocol Secure"),
	IDENT(113, "Identification Protocol"),
	IMAP(143, "Internet Message Access Protocol"),
	IRC(6667, "Internet Relay Chat"),
	KERBEROS(88, "Kerberos, includes Screen Sharing authenitcation"),
	LDAP(389, "Lightweight Directory Access Protocol"),
	L2TP(1701, "MacOs Server VPN Service"),
	MODBUS(502, ""),
	NNTP(119, "Network News Transfer Protocol"),
	NTP(123, "Network Time Protocol"),
	POP3(110, "Post Office Protocol Version 3"),
	RDP(3389, "Remote Desktop Protocol"),
	RPC(111, "Remote Procedure Call"),
	S7COMM(102, "S7 Communication Siemens proprietary protocol "),
	SSH(22, "Secure Shell"),
	SFTP(115, "Simple File transfer Protocol"),
	SMTP(25, "Simple Mail Transfer Protocol"),
	SNMP(161, "Simple Network Management Protocol"),
	SMB(139, "Microsoft Server Message Block Protocol"),
	SLP(427, "ServiceLocation Protocol"),
	SYSLOG(514, "SysLog"),
	TELNET(23, "Remote terminal access protocol"),
	TFTP(69, "Trivial File Transfer Protocol, a simple file transfer protocol"),
	WINS(137, "Windows Internet Naming Service"),
	/**
	 * RESERVED takes port 255, so a lookup of port 255 returns RESERVED rather than UNKNOWN.
	 */
	RESERVED(255, "Reserved."),
	;

	/**
	 * findByPort compares only this field; descriptions play no part in the lookup.
	 */
	private final int port;
	private final String description;

	PacketL7Protocol(int port, String description) {
		this.port = port;
		this.description = description;
	}

	public int getPort() {
		return port;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The first declared constant with the port wins, so declaration order settles duplicates.
	 * Port 67 gives BOOTPS and port 7 gives ECHO_UDP, so reordering constants changes results.
	 * Unmatched ports return UNKNOWN.
	 */
	public static PacketL7Protocol findByPort(int port) {
		for (PacketL7Protocol v : PacketL7Protocol.values()) {
			if (v.getPort() == port) {
				return v;
			}
		}
		return UNKNOWN;
	}

}
