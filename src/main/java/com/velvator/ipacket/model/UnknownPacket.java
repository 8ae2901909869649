/*
 * Plain holder of a packet's timestamp, source, destination and flags as strings.
 */
package com.velvator.ipacket.model;

import java.io.Serializable;

public class UnknownPacket implements Serializable {
	public String timestamp;
	public String source;
	public String destination;
	public String flags;

}
