/*
 * Turns a captured packet list into timing and traffic figures: inter-packet gaps overall and per
 * TCP layer-7 protocol, periodicity summaries per protocol and source MAC, and BasicStatistics
 * totals. Timestamps are combined into microseconds as ts_sec*1000000+ts_usec. The gap data feeds
 * groupData, which counts values into 50 bins spanning their min to max. buildHistogram then turns
 * those bins into JavaFX bar charts, one bar per bin. The List<Long> overloads skip index 0,
 * because collectProtocolPeriods keeps the running last timestamp there.
 */
package com.velvator.ipacket.tools;

import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PacketL7Protocol;
import com.velvator.ipacket.statistics.BasicStatistics;
import com.velvator.ipacket.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.geometry.Orientation;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

public class PcapAnalyzer {
    /**
     * Returns one gap per adjacent pair, in list order and in microseconds, so a single packet
     * gives an empty array. For example, packets at 5 s 900000 us and 6 s 100000 us give
     * (6-5)*1000000 + (100000-900000) = 200000. Out-of-order timestamps produce negative gaps,
     * which are logged but kept.
     */
    public static final long[] collectOverallPeriods(List<Packet> packets) {
        if (packets == null || packets.size() == 0) {
            return new long[0];
        }
        long[] periods = new long[packets.size()-1];
        for (int i=1; i<packets.size(); i++) {
            long sec0 = packets.get(i-1).getPcapPacket().ts_sec;
            long sec1 = packets.get(i).getPcapPacket().ts_sec;

            long usec0 = packets.get(i-1).getPcapPacket().ts_usec;
            long usec1 = packets.get(i).getPcapPacket().ts_usec;

            periods[i-1] = (sec1-sec0)*1000000 + (usec1-usec0);

            if (periods[i-1] < 0) {
                Logs.info("Negative period:"+(i-1));
            }
        }
        return periods;
    }

    /**
     * Groups TCP packets by protocol name and ignores packets with no TCP layer or no protocol.
     * Gaps are measured only between packets of the same protocol, in capture order.
     */
    public static final Map<String,List<Long>> collectProtocolPeriods(List<Packet> packets) {
        if (packets == null || packets.size() == 0) {
            return new HashMap<>();
        }
        Map<String,List<Long>> periods = new HashMap<>();

        for (Packet packet : packets) {
            if (packet.getTcpPacket() == null) {
                continue;
            }
            if (packet.getTcpPacket().getL7Protocol() == null) {
                continue;
            }
            PacketL7Protocol protocol = packet.getTcpPacket().getL7Protocol();

            // First entry of each list holds the last timestamp, the rest are periods
            List<Long> periodList = periods.get(protocol.name());
            if (periodList == null) {
                periodList = new ArrayList<Long>();
                periods.put(protocol.name(), periodList);
                long ssec = packet.getPcapPacket().ts_sec;
                long usec = packet.getPcapPacket().ts_usec;
                long sec = ssec * 1000000 + usec;
                periodList.add(sec);
            } else {
                long ssec = packet.getPcapPacket().ts_sec;
                long usec = packet.getPcapPacket().ts_usec;
                long sec = ssec*1000000 + usec;
                // Example: the same protocol at 100, 250 and 400 us builds [100], then [250, 150],
                // then [400, 150, 150].
                long period = sec - periodList.get(0);
                periodList.add(period);
                periodList.set(0,sec);
            }
        }
        return periods;
    }

    /**
     * The list must not be null, since it is iterated directly, unlike the other collectors here,
     * which return empty results for null.
     */
    public static final BasicStatistics computeBasicStatistics(List<Packet> packets) {
        BasicStatistics stats = new BasicStatistics();
        for (Packet packet : packets) {
            stats.addPacket(packet);
       }
        return stats;
    }

    /**
     * Builds one summary map under "ALL" for every TCP packet with a protocol, and one per
     * "PROTOCOL:mac" pair of protocol and source MAC. Each map tracks the first and last time of
     * arrival, the packet count and the min and max gap between consecutive packets of that key.
     * After all packets are read, it derives covered, total and remaining time, the expected
     * packet count and two reliability percentages.
     */
    public static final Map<String,Map<String,Long>> getPeriodicityData(List<Packet> packets) {
        Map<String,Map<String,Long>> items = new HashMap<>();
        if (packets == null || packets.size() == 0) {
            return items;
        }

        for (Packet packet : packets) {
            if (packet.getTcpPacket() == null) {
                continue;
            }
            if (packet.getTcpPacket().getL7Protocol() == null) {
                continue;
            }
            PacketL7Protocol protocol = packet.getTcpPacket().getL7Protocol();

            // toe is the arrival time in microseconds.
            long toe = packet.getPcapPacket().ts_sec * 1000000L + packet.getPcapPacket().ts_usec;

            // The remainder equals ts_usec only while ts_usec is below 1000000 and toe is not
            // negative, so a larger field is reported here.
            if (toe % 1000000L != packet.getPcapPacket().ts_usec) {
                Logs.error("*** PROBLEM adding secs wqith uscs into one long.");
            }

            // Uses the source MAC formatted by Utils.toMacAddress, so the packet needs an Ethernet
            // layer.
            String key = protocol.name() + ":" + Utils.toMacAddress(packet.getEthernetPacket().getSrcMAC());
            String[] protocols = new String[] {"ALL", key};
            for (String name : protocols) {
                Map<String,Long> map = items.get(name);
                if (map == null) {
                    map = new HashMap<>();
                    items.put(name, map);
                    // minPeriod and maxPeriod keep their extreme sentinels until a second packet
                    // gives a first gap.
                    map.put("minPeriod", Long.MAX_VALUE);
                    map.put("maxPeriod", Long.MIN_VALUE);
                    map.put("firstToe", toe);
                    map.put("lastToe", toe);
                    map.put("packets", 1L);
                } else {
                    long lastToe = map.get("lastToe");
                    long period = toe - lastToe;
                    // Equal timestamps are reported with the packet number but still counted,
                    // which sets minPeriod to 0.
                    if (period == 0) {
                        System.err.println("Period: "+name+","+period+", "+toe+","+lastToe+","+packet.getPacketNumber());
                    }

                    if (map.get("minPeriod") > period) {
                        map.put("minPeriod", period);
                    }
                    if (map.get("maxPeriod") < period) {
                        map.put("maxPeriod", period);
                    }
                    map.put("lastToe", toe);
                    map.put("packets", map.get("packets") + 1);
                }
            }
        }

        for (String name : items.keySet()) {
            Map<String,Long> map = items.get(name);

            // Assumes every packet arrived at the minimum gap; e.g. 10 packets at a 200 us minimum
            // cover 2000 us. A single packet has no gap (minPeriod is still Long.MAX_VALUE) and
            // covers nothing.
            map.put("coveredPeriod", map.get("packets") > 1 ? map.get("packets")*map.get("minPeriod") : 0);

            // Example: 11 packets with minPeriod 100, first 0 and last 2000 give covered 1100,
            // total 2000, remain 900, 55 % by time, 20 expected and 55 % by packets.
            map.put("totalPeriod", map.get("lastToe") - map.get("firstToe"));
            map.put("remainPeriod", map.get("totalPeriod") - map.get("coveredPeriod"));

            if (map.get("totalPeriod") > 0) {
                map.put("Reliability % (by time)", map.get("coveredPeriod") * 100 / map.get("totalPeriod"));
            } else {
                map.put("Reliability % (by time)", 0L);
            }

            // When minPeriod is 0, the map holds no expectedPackets and no by-packets value. A
            // single packet leaves minPeriod at Long.MAX_VALUE, so expectedPackets is 0 and the
            // percentage is left out.
            if (map.get("minPeriod") != 0) {
                map.put("expectedPackets", map.get("totalPeriod") / map.get("minPeriod"));
                if (map.get("expectedPackets") != 0) {
                    map.put("Reliability % (by packets)", map.get("packets")*100 / map.get("expectedPackets"));
                }
            }
        }
        return items;
    }

    /**
     * Bins the array between its own min and max with groupData and adds one bar per bin to a
     * single named series. Categories are the text of each mark and bar heights are the counts.
     */
    public static final BarChart buildHistogram(String title, String seriesTitle, Orientation orientation, String x, String y, long[] data) {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        BarChart<String,Number> barChart = new BarChart<>(xAxis, yAxis);

        // Zero gaps make adjacent bars touch, as in a histogram.
        barChart.setCategoryGap(0);
        barChart.setBarGap(0);

        barChart.setTitle(title);

        xAxis.setLabel(x);
        yAxis.setLabel(y);

        long min = minValue(data);
        long max = maxValue(data);
        int[] bins = groupData(data, min, max);
        XYChart.Series<String,Number> series1 = new XYChart.Series<>();
        series1.setName(seriesTitle);

        // groupData always returns 50 bins, so the step is the span over 49, and at least 1 us like
        // the bins; e.g. min 0 and max 4900 give 100, labels 50, 150, 250 and so on.
        long increment = Math.max(1, (max-min)/(bins.length-1));
        long cutMark = min + increment/2;
        for (int bin : bins) {
            series1.getData().add(new XYChart.Data<>(Long.toString(cutMark),bin));
            cutMark += increment;
        }

        barChart.getData().add(series1);

        return barChart;
    }


    /**
     * Adds one series per map entry, named by its key, with each list binned over its own min and
     * max and index 0 skipped.
     */
    public static final BarChart buildHistogram(String title, Orientation orientation, String x, String y, Map<String,List<Long>> items) {
        CategoryAxis xAxis = new CategoryAxis();
        NumberAxis yAxis = new NumberAxis();
        BarChart<String,Number> barChart = new BarChart<String,Number>(xAxis, yAxis);

        barChart.setCategoryGap(0);
        barChart.setBarGap(0);

        barChart.setTitle(title);

        xAxis.setLabel(x);
        yAxis.setLabel(y);

        for (String seriesTitle : items.keySet()) {
            XYChart.Series<String,Number> series = new XYChart.Series<>();
            series.setName(seriesTitle);

            long min = minValue(items.get(seriesTitle));
            long max = maxValue(items.get(seriesTitle));
            int[] bins = groupData(items.get(seriesTitle), min, max);
            long increment = Math.max(1, (max - min) / (bins.length-1));
            long cutMark = min + increment/2;
            for (int bin : bins) {
                series.getData().add(new XYChart.Data<String,Number>(Long.toString(cutMark), bin));
                cutMark += increment;
            }
            barChart.getData().add(series);
        }
        return barChart;
    }

    /**
     * Counts values into 50 equal-width bins starting at min, using the integer quotient (datum -
     * min) / groupBy. Out-of-range indexes are clamped to the first or last bin. For example, min
     * 0 and max 5000 give groupBy 100, so 4999 lands in bin 49, and 5000 gives 50 and is clamped
     * to 49.
     */
    public static int[] groupData(long[] data, long min, long max) {
        int binCount = 50;
        int[] bins = new int[binCount];
        for (int i=0; i<binCount; i++) {
            bins[i] = 0;
        }

        Logs.info("Group Data min/max: "+min+","+max);

        long span = max-min;
        // A span under 50 still gives bins 1 us wide.
        long groupBy = Math.max(1, span / binCount);
        for (long datum : data) {
            int ndx = (int) ((datum - min) / groupBy + .5);
            if (ndx < 0) ndx = 0;
            else if (ndx >= binCount) ndx = binCount - 1;
            bins[ndx] += 1;
        }
        return bins;
    }

    /**
     * Binning works the same way as in the array version, except that element 0 of the list is not
     * counted.
     */
    public static int[] groupData(List<Long> data, long min, long max) {
        int binCount = 50;
        int[] bins = new int[binCount];
        for (int i=0; i<binCount; i++) {
            bins[i] = 0;
        }

        Logs.info("Group Data min/max: "+min+","+max);

        long span = max-min;
        long groupBy = Math.max(1, span / binCount);
        // Index 0 holds the last timestamp, not a period
        for (int i=1; i<data.size(); i++) {
            long datum = data.get(i);
            int ndx = (int) ((datum - min) / groupBy + .5);
            if (ndx < 0) ndx = 0;
            else if (ndx >= binCount) ndx = binCount - 1;
            bins[ndx] += 1;
        }
        return bins;
    }

    /**
     * An empty array returns Long.MAX_VALUE.
     */
    public static final long minValue(long[] data) {
        long min = Long.MAX_VALUE;
        for (long datum : data) {
            if (datum < min) {
                min = datum;
            }
        }
        return min;
    }

    /**
     * Starts at -Long.MAX_VALUE, one above Long.MIN_VALUE, which is what an empty array returns.
     */
    public static final long maxValue(long[] data) {
        long max = -Long.MAX_VALUE;
        for (long datum : data) {
            if (datum > max) {
                max = datum;
            }
        }
        return max;
    }

    /**
     * Starts at index 1, so a list of size 0 or 1 returns Long.MAX_VALUE.
     */
    public static final long minValue(List<Long> data) {
        long min = Long.MAX_VALUE;
        for (int i=1; i<data.size(); i++) {
            long datum = data.get(i);
            if (datum < min) {
                min = datum;
            }
        }
        return min;
    }

    /**
     * Starts at index 1, so a list of size 0 or 1 returns -Long.MAX_VALUE.
     */
    public static final long maxValue(List<Long> data) {
        long max = -Long.MAX_VALUE;
        for (int i=1; i<data.size(); i++) {
            long datum = data.get(i);
            if (datum > max) {
                max = datum;
            }
        }
        return max;
    }
}
