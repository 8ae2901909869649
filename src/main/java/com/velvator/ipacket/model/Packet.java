/*
 * Holds one decoded capture record together with the constants used to decode it. Each instance
 * carries the shared pcap global header, its own record header, one slot per protocol layer
 * (Ethernet, IP, TCP, UDP, Iudp, Modbus TCP, Modbus), the raw record bytes, its sequence number
 * and an error code plus message. The class does no parsing itself; it is the object handed to
 * PacketInterface.parse and isValid, so those implementations can read and store layers through
 * its getters and setters. The static part lists the pcap magic numbers and which are big endian,
 * size limits, IP and TCP flag masks, and numbered error codes whose @Descriptor text is a message
 * template.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.annotations.Descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Packet implements Serializable {
	/* Pcap file format magic numbers */
	public static final long MAGIC1A = 0xa1b2c3d4L;
	/**
	 * Same four bytes as MAGIC1A in reverse order, so reading one header with the opposite byte
	 * order yields this value; MAGIC2B and MAGIC_4 mirror MAGIC2A and MAGIC_3 the same way. The L
	 * suffix keeps values such as 0xa1b2c3d4 (2712847316), which is above the int maximum,
	 * positive.
	 */
	public static final long MAGIC1B = 0xD4C3B2A1L;
	public static final long MAGIC2A = 0xa1b23c4dL;
	public static final long MAGIC2B = 0x4D3CB2A1L;
	/**
	 * Its bytes 0a 0d 0d 0a read the same in either order, so it has no reversed twin and appears
	 * in both magic and bigEndians.
	 */
	public static final long MAGIC_NG = 0x0a0d0d0aL;
	public static final long MAGIC_3 = 0x1A2B3c4DL;
	public static final long MAGIC_4 = 0x4d3c2b1aL;

    /* All known magic codes */
    public static final List<Long> magic = new ArrayList<>();

    /* Big endian magic codes */
    public static final List<Long> bigEndians;

    /**
     * Inclusive frame size limits; 65535 is the largest value an unsigned 16-bit length field can
     * hold.
     */
    public static final int MINIMUM_PACKET_LENGTH = 60;
    public static final int MAXIMUM_PACKET_LENGTH = 65535;
    /**
     * Equals FCS_MAGIC_CODE widened to long: the int 0xC704DD7B is negative, so sign extension
     * fills the upper 32 bits with ones. A CRC kept as an unsigned 32-bit long (0xC704DD7BL)
     * therefore compares unequal to this constant unless both sides are masked with 0xFFFFFFFFL.
     */
    public static final long ETHERNET_CRC32_MAGIC = 0xFFFFFFFFC704DD7BL;
    public static final int CONTINUE_MARKER = 0xAA;
    /**
     * Blank finals, assigned once in the static block below; the arrays themselves stay mutable,
     * so writing into one changes it for every user.
     */
    public static final byte[] ET1_PREAMBLE;
    public static final byte[] ET2_PREAMBLE;
    
    /*
     * IP header flags:
     * 		Don't fragment flag (0x4000)
     * 		More fragments flag (0x2000)
     * followed by the TCP header flags.
     */
    public static final int DO_NOT_FRAGMENT = 0x4000;
    /**
     * Masks for the 16-bit IP flags and fragment-offset word: for 0x20B9, word &
     * MORE_FRAGMENTS_FOLLOW is nonzero while word & DO_NOT_FRAGMENT is zero, and the low 13 bits
     * (0x00B9) are the offset.
     */
    public static final int MORE_FRAGMENTS_FOLLOW = 0x2000;
    /**
     * TCP flag bits within the flags byte; a byte of 0x12 tests nonzero against SYN (0x02) and ACK
     * (0x10) and zero against every other mask.
     */
    public static final int CWR = 0x80;
    public static final int ECE = 0x40;
    public static final int URGENT = 0x20;
    public static final int ACK = 0x10;
    public static final int PUSH = 0x08;
    public static final int RESET = 0x04;
    public static final int SYN = 0x02;
    public static final int FIN = 0x01;

    static {
        // Runs after magic's initializer because static members initialize in textual order, and
        // it must assign the blank finals bigEndians, ET1_PREAMBLE and ET2_PREAMBLE exactly once.
        // The order of adds fixes list order; magic ends up holding all seven values.
        magic.add(MAGIC1A);
        magic.add(MAGIC1B);
        magic.add(MAGIC2A);
        magic.add(MAGIC2B);
        magic.add(MAGIC_NG);
        magic.add(MAGIC_3);
        magic.add(MAGIC_4);

        // Holds only the unreversed forms MAGIC1A, MAGIC2A, MAGIC_NG and MAGIC_3, so a value found
        // in magic but not here is one of the byte-swapped twins MAGIC1B, MAGIC2B or MAGIC_4; the
        // capacity of 4 matches these four adds. Lookups must pass a long or Long, since contains
        // with an int argument boxes to Integer and never matches.
        bigEndians = new ArrayList<>(4);
        bigEndians.add(MAGIC1A);
        bigEndians.add(MAGIC2A);
        bigEndians.add(MAGIC_NG);
        bigEndians.add(MAGIC_3);
        // 0xd5 (213) and 0xff (255) exceed the byte maximum of 127, so the casts store -43 and -1;
        // comparisons with bytes read from input must use these signed values or mask both sides
        // with 0xFF.
        ET1_PREAMBLE = new byte[]{0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, (byte)0xd5};
        ET2_PREAMBLE = new byte[]{(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff};
    }

    /**
     * Fixed byte counts: 24 for the global header that opens a pcap file and 16 for the header in
     * front of every record.
     */
    public static final int PcapHeaderLength = 24;
    public static final int PcapPacketLength = 16;
    /**
     * The IP header length field counts 32-bit words in 4 bits, so 5 words give the 20-byte
     * minimum and 15 words the 60-byte maximum.
     */
    public static final int MINIMUM_IP_HEADER_LENGTH = 20;
    public static final int MAXIMUM_IP_HEADER_LENGTH = 60;
    public static final int MINIMUM_TCP_HEADER_LENGTH = 20;

    /**
     * TCP's data offset field is also a 4-bit word count, giving the same 20 to 60 byte range.
     */
    public static final int MAXIMUM_TCP_HEADER_LENGTH = 60;

    /* Pseudo header prepended to TCP packet when calculating checksum */
    public static final int PSEUDO_TCP_HEADER_SIZE = 12;

    /**
     * int form of ETHERNET_CRC32_MAGIC; as a hex literal above 0x7FFFFFFF it is negative
     * (-955982469).
     */
    public static final int FCS_MAGIC_CODE = 0xC704DD7B;

    
    /**
     * Global header shared by records from one file; null after the no-argument constructor until
     * setHeader is called, the case ERR_GLOBAL_HEADER_IS_NULL names.
     */
    private PcapGlobalHeader header;
    /**
     * Starts as a fresh empty record header, so getPcapPacket returns non-null unless
     * setPcapPacket was given null.
     */
    private PcapPacketHeader pcapPacket = new PcapPacketHeader();
    /**
     * Layer slots start null and change only through their setters, so a reader must null-check
     * any layer before use.
     */
    private EthernetPacket ethernetPacket;
    private IpPacket ipPacket;
    private TcpPacket tcpPacket;
    private UdpPacket udpPacket;
    private IudpPacket iudpPacket;
    private ModbusTCPPacket modbusTCPPacket;
	private ModbusPacket modbusPacket;

    /**
     * Raw record bytes, stored and returned by reference with no copy.
     */
    private byte[] packet;
    private int packetNumber;

    /**
     * One of the ERR_ codes below; the default 0 is ERR_SUCCESS, and errorMsg stays null until set
     * separately.
     */
    private int errorCode = 0;
    private String errorMsg = null;

    @Descriptor(description="SUCCESS")
	public static final int ERR_SUCCESS = 0;
    @Descriptor(description="The number of bytyes to process is less then PCAP header and packet (%d, %d)")
	public static final int ERR_PCAP_TOO_SMALL = 1;
    @Descriptor(description="ERROR extra bytes left after reading ethernet header and data (%d)")
	public static final int ERR_EXTRA_BYTES = 2;
    @Descriptor(description="ERROR not enough bytes available for the FCS (%d) need 4")
	public static final int ERR_NOT_ENOUGH_BYTES_FOR_FCS = 3;
    @Descriptor(description="ERROR unhandled IP packet version (%d, 0x%x)")
	public static final int ERR_UNKNOWN_IP_VERSION = 4;
    @Descriptor(description="ERROR start/end block totals do not match (%d, %d)")
	public static final int ERR_START_END_MISMATCH = 5;
    @Descriptor(description="ERROR Packet not enough bytes  (%d, %d)")
	public static final int ERR_PACKET_TOO_SMALL = 6;
    @Descriptor(description="ERROR Extra bytes left after reading data (%d)")
	public static final int ERR_PACKET_HAS_EXTRA_BYTES = 7;
    @Descriptor(description="ERROR Unknown magic number (%d)")
	public static final int ERR_UNKNOWN_MAGIC_NUMBER = 8;
    @Descriptor(description="ERROR Not enough header bytes  (%d, %d)")
	public static final int ERR_NOT_ENOUGH_HEADER_BYTES = 9;
    @Descriptor(description="ERROR Unknown major number (%d)")
	public static final int ERR_UNKNOWN_MAJOR_NUMBER = 10;
    @Descriptor(description="ERROR Unknown minor number (%d)")
	public static final int ERR_UNKNOWN_MINOR_NUMBER = 11;
    @Descriptor(description="ERROR Unknown thiszone value (%d)")
	public static final int ERR_UNKNOWN_THISZONE = 12;
    @Descriptor(description="ERROR Unknown snaplen value (%d)")
	public static final int ERR_UNKNOWN_SNAPLEN = 13;
    @Descriptor(description="ERROR Unknown linktype value (%d)")
	public static final int ERR_UNKNOWN_LINKTYPE = 14;
    @Descriptor(description="ERROR PCAP global header is null.")
	public static final int ERR_GLOBAL_HEADER_IS_NULL = 15;
    @Descriptor(description="ERROR PCAP header is null.")
	public static final int ERR_PCAP_HEADER_IS_NULL = 16;
    @Descriptor(description="ERROR IPv4 header is zero bytes.")
	public static final int ERR_IPV4_HEADER_ZERO_LENGTH = 17;
    @Descriptor(description="ERROR IPv4 header is less then 20 bytes (%d, 0x%x)")
	public static final int ERR_IPV4_HEADER_LESS_THEN_20 = 18;
    @Descriptor(description="ERROR IPv4 wrong version (0x%x, 0x%x)")
	public static final int ERR_IPV4_WRONG_VERSION = 19;
    @Descriptor(description="ERROR IPv4 wrong ip header length (%d, %d)")
	public static final int ERR_IPV4_WRONG_HEADER_LENGTH = 20;
    @Descriptor(description="ERROR IPv4 inconsistency (ip header length > total length) (%d, %d)")
	public static final int ERR_IPV4_INCONSISTENT_HEADER_LENGTH = 21;
    @Descriptor(description="ERROR IPv4 inconsistency packet length (%d, %d, %d)")
	public static final int ERR_IPV4_INCONSISTENT_PACKET_LENGTH = 22;
    @Descriptor(description="ERROR IP unknown level 4 protocol (%d, 0x%x)")
	public static final int ERR_IP_UNKNOWN_LEVEL_4_PROTOCOL = 23;
    @Descriptor(description="ERROR IPv6 not enough header bytes (%d, %d)")
	public static final int ERR_IPv6_NOT_ENOUGH_BYTES = 24;
    @Descriptor(description="ERROR IPv6 wrong version (0x%x, 0x%x)")
	public static final int ERR_IPV6_WRONG_VERSION = 25;
    @Descriptor(description="ERROR Inconsistent Epoch time (%d, %d, %d)")
	public static final int ERR_TIMESTAMP_INCONSISTENT_EPOCH = 26;
    @Descriptor(description="ERROR Inconsistent microsecond time (%d, %d, %d)")
	public static final int ERR_TIMESTAMP_INCONSISTENT_MICROSECENDS = 27;
    @Descriptor(description="ERROR Inconsistent original packet length (%d, %d, %d)")
	public static final int ERR_INCONSISTENT_ORIGINAL_PACKET_LENGTH = 28;
    @Descriptor(description="ERROR Inconsistent included packet length (%d, %d, %d)")
	public static final int ERR_INCONSISTENT_INCLUDED_PACKET_LENGTH = 29;
    @Descriptor(description="ERROR Inconsistent actual packet greater then size of snaplen (%d, %d)")
	public static final int ERR_INCONSISTENT_ACTUAL_PACKET_LENGTH = 30;
    @Descriptor(description="ERROR Inconsistent length included vs original (%d, %d)")
	public static final int ERR_INCONSISTENT_LENGTHS = 31;
    @Descriptor(description="ERROR Ethernet header is null")
	public static final int ERR_ETHERNET_HEADER_IS_NULL = 32;
    @Descriptor(description="ERROR Ethernet header is unknown (%s)")
	public static final int ERR_UNKNOWN_ETHERNET_HEADER = 33;
    @Descriptor(description="ERROR Invalid destination MAC address (%d)")
	public static final int ERR_INVALID_DESTINATION_MAC = 34;
    @Descriptor(description="ERROR Invalid source MAC address (%d)")
	public static final int ERR_INVALID_SOURCE_MAC = 35;
    @Descriptor(description="ERROR Invalid etherType (%s)")
	public static final int ERR_INVALID_ETHER_TYPE = 36;
    @Descriptor(description="ERROR Invalid etherType (&d, %d)")
	public static final int ERR_INVALID_ETHER_TYPE_NUMBER = 37;
    @Descriptor(description="ERROR Invalid Ethernet 802.3 packet length (%d, %d, %d)")
	public static final int ERR_ETHERNET_802_3_LENGTH = 38;
    @Descriptor(description="ERROR Invalid DSAP value (%d, %d, %d)")
	public static final int ERR_INVALID_DSP = 39;
    @Descriptor(description="ERROR Invalid SSAP value (%d, %d, %d)")
	public static final int ERR_INVALID_SSAP = 40;
    @Descriptor(description="ERROR Invalid type (substituting for etherType) (%d, %d, %d)")
	public static final int ERR_INCONSISTENT_ETHER_TYPE = 41;
    @Descriptor(description="ERROR Invalid Ethernet checksum (0x%x, 0x%x)")
	public static final int ERR_INVALID_ETHERNET_CHECKSUM = 42;
    @Descriptor(description="ERROR IP Packet is null")
	public static final int ERR_IP_PACKET_NULL = 43;
    @Descriptor(description="ERROR Unknown IP Version (%s)")
	public static final int ERR_UNKNOWN_IP_CLASS = 44;
    @Descriptor(description="ERROR Unlikely version should be 4 or 6 (%d)")
	public static final int ERR_UNLIKELY_IP_VERSION = 45;
    @Descriptor(description="ERROR Unlikely header length S/B between 20 and 35 (%d)")
	public static final int ERR_UNLIKELY_IP_HEADER_LENGTH = 46;
    @Descriptor(description="ERROR Invalid source IP address (%s)")
	public static final int ERR_INVALID_SOURCE_IP_ADDRESS = 47;
    @Descriptor(description="ERROR Invalid destination IP address (%s)")
	public static final int ERR_INVALID_DESTINATION_IP_ADDRESS = 48;
    @Descriptor(description="ERROR Invalid type of service (%s)")
	public static final int ERR_INVALID_TYPE_OF_SERVICE = 49;
    @Descriptor(description="ERROR Invalid IP total length (%d)")
	public static final int ERR_INVALID_IP_TOTAL_LENGTH = 50;
    @Descriptor(description="ERROR Invalid IP total length too large (%d, %d)")
	public static final int ERR_LARGE_IP_TOTAL_LENGTH = 51;
    @Descriptor(description="ERROR Improbable IP total length (%d, %d)")
	public static final int ERR_IMPROBABLE_IP_TOTAL_LENGTH = 52;
    @Descriptor(description="WARNING IP identification is zero")
	public static final int ERR_ZERO_IP_IDENTIFICATION = 53;
    @Descriptor(description="ERROR Invalid IP protocol (%d, %d)")
	public static final int ERR_INVALID_IP_PROTOCOL = 54;
    @Descriptor(description="ERROR Invalid IP header checksum (0x%x, 0x%x)")
	public static final int ERR_INVALID_IP_HEADER_CHECKSUM = 55;
    @Descriptor(description="ERROR TCP packet is null")
	public static final int ERR_TCP_PACKET_IS_NULL = 56;
    @Descriptor(description="ERROR Invalid source port (%d)")
	public static final int ERR_INVALID_SOURCE_PORT = 57;
    @Descriptor(description="ERROR Invalid destination port (%d)")
	public static final int ERR_INVALID_DESTINATION_PORT = 58;
    @Descriptor(description="ERROR Invalid TCP header (%d, %d)")
	public static final int ERR_INVALID_TCP_HEADER_LENGTH = 59;
    @Descriptor(description="ERROR Invalid TCP checksum (0x%x, 0x%x, %d)")
	public static final int ERR_INVALID_TCP_CHECKSUM = 60;
    @Descriptor(description="ERROR Invalid TCP urgent pointer (%d)")
	public static final int ERR_INVALID_TCP_URGENT_POINTER1 = 61;
    @Descriptor(description="ERROR Invalid TCP urgent pointer (%d, %d)")
	public static final int ERR_INVALID_TCP_URGENT_POINTER2 = 62;
    @Descriptor(description="ERROR Invalid TCP urgent pointer (%d, %d)")
	public static final int ERR_INVALID_TCP_URGENT_POINTER3 = 63;
    @Descriptor(description="ERROR Invalid TCP data length (%d, %d, %d)")
	public static final int ERR_INVALID_TCP_DATA_LENGTH = 64;
    @Descriptor(description="ERROR Not enough bytes left for TCP header length (%d, %d)")
	public static final int ERR_NOT_ENOUGH_TCP_HEADER_LENGTH = 65;
    @Descriptor(description="ERROR Not enough bytes left for TCP packet length (%d, %d)")
	public static final int ERR_NOT_ENOUGH_TCP_PACKET_LENGTH = 66;
    @Descriptor(description="ERROR TCP header length too small (%d, %d)")
	public static final int ERR_TCP_HEADER_TOO_SMALL = 67;
    @Descriptor(description="ERROR TCP header length too large (%d, %d)")
	public static final int ERR_TCP_HEADER_TOO_LARGE = 68;
    @Descriptor(description="ERROR TCP packet has negative remainder (%d)")
	public static final int ERR_TCP_LESS_REMAINDER = 69;
    @Descriptor(description="ERROR TCP packet has more remainder (%d, %d)")
	public static final int ERR_TCP_MORE_REMAINDER = 70;
    @Descriptor(description="ERROR TCP packet too small for header (%d, %d)")
	public static final int ERR_TCP_TOO_SMALL_FOR_HEADER = 71;
    @Descriptor(description="ERROR remaining byte less then expected TCP payload (%d, %d)")
	public static final int ERR_TCP_LESS_BYTES_THEN_EXPECTED = 72;
    @Descriptor(description="ERROR remaining byte less then expected for payload (%d, %d)")
	public static final int ERR_LESS_PAYLOAD_BYTES_THEN_EXPECTED = 73;
    
    @Descriptor(description="ERROR remaining byte more then expected for payload (%d, %d)")
	public static final int ERR_MORE_PAYLOAD_BYTES_THEN_EXPECTED = 74;
    @Descriptor(description="ERROR IP unhandled level 4 protocol (%d, 0x%x)")
	public static final int ERR_UNHANDLED_LEVEL_4_PROTOCOL = 75;
    @Descriptor(description="ERROR checksum's do not match (0x%x, 0x%x)")
	public static final int ERR_INVALID_HEADER_CHECKSUM = 76;
    @Descriptor(description="ERROR cant tell if Modbus, request or response (%d, %d)")
	public static final int ERR_UNKNOWN_IF_MODBUS_REQUEST_OR_RESPONSE = 77;
    @Descriptor(description="ERROR unknown modbus function code (%d)")
    public static final int ERR_UNKNOWN_MODBUS_FUNCTION_CODE = 78;
    @Descriptor(description="ERROR not enough bytes for Modbus packet length (%d, %d)")
    public static final int ERR_NOT_ENOUGH_BYTES_FOR_MODBUS_PACKET = 79;

	
    /**
     * Leaves header null; set it before any code that needs the global header.
     */
    public Packet() {
    }

    /**
     * Stores the given global header reference; pcapPacket still gets its own fresh record header.
     */
    public Packet(PcapGlobalHeader header) {
        this.header = header;
    }

    public PcapGlobalHeader getHeader() {
        return header;
    }

    public void setHeader(PcapGlobalHeader header) {
        this.header = header;
    }

    public PcapPacketHeader getPcapPacket() {
        return pcapPacket;
    }

    public void setPcapPacket(PcapPacketHeader pcapPacket) {
        this.pcapPacket = pcapPacket;
    }

    public EthernetPacket getEthernetPacket() {
        return ethernetPacket;
    }

    public void setEthernetPacket(EthernetPacket ethernetPacket) {
        this.ethernetPacket = ethernetPacket;
    }

    public IpPacket getIpPacket() {
        return ipPacket;
    }

    public void setIpPacket(IpPacket ipPacket) {
        this.ipPacket = ipPacket;
    }

    public TcpPacket getTcpPacket() {
        return tcpPacket;
    }

    public void setTcpPacket(TcpPacket tcpPacket) {
        this.tcpPacket = tcpPacket;
    }

	public UdpPacket getUdpPacket() {
		return udpPacket;
	}

	public void setUdpPacket(UdpPacket udpPacket) {
		this.udpPacket = udpPacket;
	}

	public IudpPacket getIudpPacket() {
		return iudpPacket;
	}

	public void setIudpPacket(IudpPacket iudpPacket) {
		this.iudpPacket = iudpPacket;
	}

	public ModbusTCPPacket getModbusTCPPacket() {
		return modbusTCPPacket;
	}

	public void setModbusTCPPacket(ModbusTCPPacket modbusTCPPacket) {
		this.modbusTCPPacket = modbusTCPPacket;
	}

	public ModbusPacket getModbusPacket() {
		return modbusPacket;
	}

	public void setModbusPacket(ModbusPacket modbusPacket) {
		this.modbusPacket = modbusPacket;
	}

	public byte[] getPacket() {
        return packet;
    }

    /**
     * Keeps the caller's array, so later writes to it show through getPacket.
     */
    public void setPacket(byte[] packet) {
        this.packet = packet;
    }

    public int getPacketNumber() {
        return packetNumber;
    }

    /**
     * packetNumber is 0 until this is called.
     */
    public void setPacketNumber(int packetNumber) {
        this.packetNumber = packetNumber;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Leaves errorMsg unchanged, so a message from an earlier error remains unless setErrorMsg is
     * also called.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
