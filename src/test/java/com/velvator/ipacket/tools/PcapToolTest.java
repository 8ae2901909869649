/*
 * Runs PcapTool.main as from a command line and checks what it writes. With -d, -s, -o and excel
 * it walks a directory of captures into one sheet, one row per capture under a header row, logging
 * failures to standard error and carrying on. With vector it writes decoded text beside each
 * capture, and getKeyValue is checked against the first pattern of createVector.
 */
package com.velvator.ipacket.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvator.ipacket.Captures;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PcapToolTest {
	@TempDir
	File dir;

	/**
	 * Reads as many cells as the row physically holds, by index from 0, each as a string, so the
	 * figures are compared as text.
	 */
	private static String[] cells(HSSFRow row) {
		String[] cells = new String[row.getPhysicalNumberOfCells()];
		for (int i = 0; i < cells.length; i++) {
			cells[i] = row.getCell(i).getStringCellValue();
		}
		return cells;
	}

	@Test
	public void excelWritesAHeaderAndOneRowPerCaptureAndGoesOnPastAFailure() throws Exception {
		File captures = new File(dir, "captures");
		// mkdirs makes both captures and sub. cut.pcap sits in sub, so its row shows the run
		// descends into subdirectories.
		new File(captures, "sub").mkdirs();
		Captures.write(captures, "little.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));
		Captures.write(captures, "big.pcap", Captures.mixed(ByteOrder.BIG_ENDIAN, 65535));
		Captures.write(captures, "sub/cut.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 48));
		// Copying to 430 pads the 425-byte capture with five zero bytes.
		byte[] trailing = Arrays.copyOf(Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535), 430);
		Captures.write(captures, "trailing.pcap", trailing);
		Captures.write(captures, "notes.txt", "not a capture".getBytes());
		File output = new File(dir, "out.xls");

		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// System.err is swapped for a buffer so the failure line can be checked, and it is
		// restored in finally even if main throws.
		System.setErr(new PrintStream(errors, true));
		try {
			PcapTool.main(new String[] { "-d", captures.getPath(), "-s", "summary", "-o", output.getPath(), "excel" });
		} finally {
			System.setErr(err);
		}
		assertTrue(errors.toString().contains("Failed to process: notes.txt"));

		HSSFSheet sheet = new HSSFWorkbook(new FileInputStream(output)).getSheet("summary");
		assertArrayEquals(new String[] { "filename", "problems", "bytes", "endOfLastPacket", "packetCount",
				"maxPacketSize", "magic", "major", "minor", "thiszone", "sigfigs", "snapLen", "linkType",
				"PcapHeaderLength", "PcapPacketLength", "pcapPacket.incl_len" }, cells(sheet.getRow(0)));
		// The header plus four captures: notes.txt fails and gets no row.
		assertEquals(5, sheet.getPhysicalNumberOfRows());
		Map<String, String[]> rows = new HashMap<>();
		for (int i = 1; i < 5; i++) {
			rows.put(sheet.getRow(i).getCell(0).getStringCellValue(), cells(sheet.getRow(i)));
		}
		// bytes 425 = a 24-byte global header + 6 × 16-byte records + 305 frame bytes, and
		// incl_len 305 sums the frames. Only the magic differs between the two byte orders.
		assertArrayEquals(new String[] { "little.pcap", "0", "425", "425", "6", "59", "0xd4c3b2a1", "2", "4", "0", "0",
				"65535", "1", "24", "16", "305" }, rows.get("little.pcap"));
		assertArrayEquals(new String[] { "big.pcap", "0", "425", "425", "6", "59", "0xa1b2c3d4", "2", "4", "0", "0",
				"65535", "1", "24", "16", "305" }, rows.get("big.pcap"));
		// At snapLen 48 the frames keep 48, 48, 46, 42, 48 and 44 bytes, 276 in all, so 24 + 96 +
		// 276 = 396. The row is keyed by the bare file name, without sub.
		assertArrayEquals(new String[] { "cut.pcap", "0", "396", "396", "6", "48", "0xd4c3b2a1", "2", "4", "0", "0",
				"48", "1", "24", "16", "276" }, rows.get("cut.pcap"));
		// Five bytes after the last packet: left over, and the file is longer than its packets.
		assertEquals("2", rows.get("trailing.pcap")[1]);
		assertEquals("425", rows.get("trailing.pcap")[3]);
	}

	@Test
	public void vectorWritesTsharkTextBesideEachCapture() throws Exception {
		// Spaces in both the directory and the file name must survive the run; the output is
		// looked up at the capture path plus .out.
		File captures = new File(dir, "with space");
		captures.mkdirs();
		File capture = Captures.write(captures, "a b.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));

		PcapTool.main(new String[] { "-d", captures.getPath(), "vector" });

		String text = new String(Files.readAllBytes(new File(capture.getPath() + ".out").toPath()));
		assertTrue(text.contains("Frame 6:"), text);
		assertTrue(text.contains("Internet Protocol Version 4, Src: 192.168.1.1, Dst: 192.168.1.2"), text);
		assertTrue(text.contains("Transmission Control Protocol, Src Port: 51000, Dst Port: 80"), text);
		assertTrue(text.contains("Address Resolution Protocol (request)"), text);
	}

	@Test
	public void getKeyValueGivesBothGroupsOfAMatchingLine() {
		String expression = PcapTool.createVector().get(0);
		assertArrayEquals(new String[] { "[4]", "4" }, PcapTool.getKeyValue("[Version]: [4]", expression));
		assertNull(PcapTool.getKeyValue("Version: 4", expression));
		// This pattern matches the line and has one capture group, yet the result is still null.
		assertNull(PcapTool.getKeyValue("[Version]: [4]", "\\[Version\\]: \\[([0-9]+)\\]"));
	}
}
