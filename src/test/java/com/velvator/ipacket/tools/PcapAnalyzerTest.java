package com.velvator.ipacket.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvator.ipacket.Fx;

import java.util.Arrays;

import javafx.geometry.Orientation;
import javafx.scene.chart.BarChart;

import org.junit.jupiter.api.Test;

public class PcapAnalyzerTest {

	@Test
	public void groupDataCountsPeriodsSpanningUnder50UsInBinsOneUsWide() throws Exception {
		// a strictly periodic capture: every gap 200 ms
		int[] bins = PcapAnalyzer.groupData(new long[] { 200000, 200000, 200000 }, 200000, 200000);
		assertEquals(50, bins.length);
		assertEquals(3, bins[0]);

		// a protocol with two packets; slot 0 of the list holds the last timestamp
		bins = PcapAnalyzer.groupData(Arrays.asList(1700000000200000L, 200000L), 200000, 200000);
		assertEquals(1, bins[0]);

		// The range spans 49 us, under 50, so bins are 1 us wide: 110 falls in bin 10 and 149 in
		// bin 49.
		bins = PcapAnalyzer.groupData(new long[] { 100, 110, 149 }, 100, 149);
		assertEquals(1, bins[0]);
		assertEquals(1, bins[10]);
		assertEquals(1, bins[49]);

		// so the histogram of a strictly periodic capture labels its bars 1 us apart from the gap
		BarChart<String, Number> chart = Fx.call(() -> PcapAnalyzer.buildHistogram("Overall", "Overall",
				Orientation.HORIZONTAL, "x", "y", new long[] { 200000, 200000 }));
		assertEquals("200000", chart.getData().get(0).getData().get(0).getXValue());
		assertEquals(2, chart.getData().get(0).getData().get(0).getYValue());
		// Bin labels run from 200000 to 200049.
		assertEquals("200049", chart.getData().get(0).getData().get(49).getXValue());
	}
}
