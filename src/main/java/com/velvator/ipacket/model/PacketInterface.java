/*
 * A layer decoder reads from a stream into a Packet; isValid checks that Packet.
 */
package com.velvator.ipacket.model;

import com.velvator.ipacket.ByteInputStream;

import java.io.IOException;

public interface PacketInterface {

    void parse(ByteInputStream in, Packet packet) throws IOException;

    boolean isValid(Packet packet);

}
