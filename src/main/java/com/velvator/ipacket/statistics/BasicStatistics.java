/*
 * Accumulates the packet count, the byte total and the smallest and largest Ethernet frame length.
 * It does this once overall, once per source and destination MAC, and once per layer-7 protocol.
 * addPacket routes each packet into these NodeStatistics buckets through addToStatistics. It also
 * records which MAC was last seen with each IP address. The maps keyed by byte[] are TreeMaps
 * ordered by array content, so equal addresses share one entry even when they arrive as different
 * array objects.
 */
package com.velvator.ipacket.statistics;

import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PacketL7Protocol;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class BasicStatistics {
    /**
     * Receives every packet that has an Ethernet layer, so its numPackets is the total of all
     * packets counted.
     */
    private NodeStatistics total = new NodeStatistics();
    /**
     * Keys are byte arrays, compared by content.
     */
    private Map<byte[],NodeStatistics> mapOfMacs = new TreeMap<>(Arrays::compare);
    private Map<PacketL7Protocol,NodeStatistics> mapOfProtocols = new HashMap<>();

    private Map<byte[],byte[]> macIpMap = new TreeMap<>(Arrays::compare);

    public NodeStatistics getTotal() {
        return total;
    }
    public Map<byte[], NodeStatistics> getMapOfMacs() {
        return mapOfMacs;
    }

    public Map<PacketL7Protocol,NodeStatistics> getMapOfProtocols() {
        return mapOfProtocols;
    }

    public Map<byte[], byte[]> getMacIpMap() {
        return macIpMap;
    }

    public void addPacket(Packet packet) {
        addToStatistics(total, packet);
        // Pass 0 uses the source MAC and IP and pass 1 the destination, so each packet counts
        // toward both endpoints. A frame whose source and destination MAC are equal is added twice
        // to the same entry.
        for (int i=0; i<2; i++) {
            if (packet == null) break;
            if (packet.getEthernetPacket() == null) break;

            byte[] mac = packet.getEthernetPacket().getSrcMAC();
            if (i==1) {
                mac = packet.getEthernetPacket().getDestMAC();
            }
            // The lookup compares by content, so a fresh array holding the same six bytes finds
            // the existing entry.
            NodeStatistics macStats = mapOfMacs.get(mac);
            if (macStats == null) {
                macStats = new NodeStatistics();
                mapOfMacs.put(mac, macStats);
            }
            addToStatistics(macStats, packet);
            if (packet.getIpPacket() != null) {
                byte[] ip = packet.getIpPacket().getSource_address();
                if (i == 1) {
                    ip = packet.getIpPacket().getDestination_address();
                }
                if (ip != null && ip.length > 0) {
                    // A later packet with the same IP overwrites the earlier MAC.
                    macIpMap.put(ip, mac);
                }
            }
        }
        // A packet without a TCP layer falls under UNKNOWN. A TCP packet's protocol is used
        // exactly as returned, so a null protocol becomes its own key, which HashMap allows.
        PacketL7Protocol protocol  = PacketL7Protocol.UNKNOWN;
        if (packet.getTcpPacket() != null) {
            protocol = packet.getTcpPacket().getL7Protocol();
        }
        NodeStatistics protocolStats = mapOfProtocols.get(protocol);
        if (protocolStats == null) {
            protocolStats = new NodeStatistics();
            mapOfProtocols.put(protocol, protocolStats);
        }
        addToStatistics(protocolStats, packet);
    }

    /**
     * A packet without an Ethernet layer is skipped, so it changes no counter in any bucket. The
     * frame length comes from the Ethernet packet's getLength.
     */
    public void addToStatistics(NodeStatistics node, Packet packet) {
        if (packet == null) return;
        if (packet.getEthernetPacket() == null) return;

        node.numPackets += 1;
        int packetLength = packet.getEthernetPacket().getLength();
        node.numBytes += packetLength;
        if (node.minBytes > packetLength) {
            node.minBytes = packetLength;
        }
        if (node.maxBytes < packetLength) {
            node.maxBytes = packetLength;
        }
    }


    /**
     * min starts at Integer.MAX_VALUE and max at Integer.MIN_VALUE, and both keep these values
     * until a first packet arrives. numBytes is a long, so totals past 2^31 bytes do not wrap.
     */
    public static class NodeStatistics {
        public int numPackets = 0;
        public long numBytes = 0;
        public int minBytes = Integer.MAX_VALUE;
        public int maxBytes = Integer.MIN_VALUE;
    }
}
