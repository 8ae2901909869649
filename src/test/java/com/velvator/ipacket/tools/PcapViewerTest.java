package com.velvator.ipacket.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvator.ipacket.Fx;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class PcapViewerTest {
	private Stage stage;

	@AfterEach
	public void close() throws Exception {
		Fx.call(() -> {
			stage.close();
			return null;
		});
	}

	@Test
	public void startShowsTheTitledWindowWithItsStylesheetAndIcon() throws Exception {
		stage = Fx.call(() -> {
			Stage s = new Stage();
			new PcapViewer().start(s);
			return s;
		});
		assertTrue(stage.isShowing());
		assertEquals("PCAP-VIEWER", stage.getTitle());
		assertEquals(1, stage.getScene().getStylesheets().size());
		assertTrue(stage.getScene().getStylesheets().get(0).endsWith("com/velvator/ipacket/tools/PcapViewer.css"));
		assertEquals(1, stage.getIcons().size());
		assertFalse(stage.getIcons().get(0).isError());
	}
}
