/*
 * Holds the header fields of a pcapng block, following the Interface Description Block layout
 * drawn below: type, total length, link type, reserved and snap length, then the variable options
 * bytes. The diagrams also give the Section Header Block (type 0x0A0D0D0A) and Simple Packet Block
 * (type 0x00000003) layouts. Each drawn block opens with its type and total length and repeats the
 * total length as its last word, and variable parts are padded to 32 bits. Nothing here reads or
 * checks the fields, so whatever fills them decides their byte order.
 */
package com.velvator.ipacket.model;

import java.io.Serializable;

public class PcapNGBlock implements Serializable {

	/**
	 * Block type word from offset 0, such as 0x00000001 for an Interface Description Block. It is
	 * held in a long so that a 32-bit unsigned value stays non-negative.
	 */
	public long blockType; // 4
	/**
	 * Total block size in bytes from offset 4, counting both length words, the fixed fields and
	 * the padded body. An Interface Description Block with no options is 4 + 4 + 2 + 2 + 4 + 4 =
	 * 20 bytes.
	 */
	public long blockTotalLength; // int 4
	/**
	 * LinkType from offset 8; the diagram gives it the first half of that word, with Reserved in
	 * the second half.
	 */
	public long linkType; // int 4
	public long reserved; // int 4
	/**
	 * SnapLen from offset 12 of an Interface Description Block, the most bytes stored for each
	 * captured packet on that interface.
	 */
	public long snapLen; // int 4
	/**
	 * Variable options area between the fixed fields and the trailing Block Total Length.
	 */
	public byte[] options;

	/*-----------------------------------------------------------------

	  												Section Header Block

	-------------------------------------------------------------------


	1                   2                   3
	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	+---------------------------------------------------------------+
	0 |                   Block Type = 0x0A0D0D0A                     |
	+---------------------------------------------------------------+
	4 |                      Block Total Length                       |
	+---------------------------------------------------------------+
	8 |                      Byte-Order Magic                         |
	+---------------------------------------------------------------+
	12 |          Major Version        |         Minor Version         |
	+---------------------------------------------------------------+
	16 |                                                               |
	|                          Section Length                       |
	|                                                               |
	+---------------------------------------------------------------+
	24 /                                                               /
/                      Options (variable)                       /
	/                                                               /
	+---------------------------------------------------------------+
	|                      Block Total Length                       |
	+---------------------------------------------------------------+

	/*-----------------------------------------------------------------

												Interface Description Block

	-------------------------------------------------------------------

	 0                   1                   2                   3
	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	+---------------------------------------------------------------+
	0 |                    Block Type = 0x00000001                    |
	+---------------------------------------------------------------+
	4 |                      Block Total Length                       |
	+---------------------------------------------------------------+
	8 |           LinkType            |           Reserved            |
	+---------------------------------------------------------------+
	12 |                            SnapLen                            |
	+---------------------------------------------------------------+
		/                                                               /
/                      Options (variable)                       /
	/                                                               /
	+---------------------------------------------------------------+
	|                      Block Total Length                       |
	+---------------------------------------------------------------+


	/*-----------------------------------------------------------------

								 			Simple Packet Block

	-------------------------------------------------------------------


	0                   1                   2                   3
	0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	+---------------------------------------------------------------+
	0 |                    Block Type = 0x00000003                    |
	+---------------------------------------------------------------+
	4 |                      Block Total Length                       |
	+---------------------------------------------------------------+
	8 |                      Packet Length                            |
	+---------------------------------------------------------------+
	12 /                                                               /
/                       Packet Data                           /
	/             variable length, padded to 32 bits                /
	+---------------------------------------------------------------+
	|                      Block Total Length                       |
	+---------------------------------------------------------------+
	 */

}
