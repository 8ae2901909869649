/*
 * Drives the JavaFX viewer as a user would: each test starts a fresh PcapViewer in a new Stage,
 * opens the mixed capture and fires menu entries found by their text. It then reads the table, the
 * bar charts or the text of WebView pages. All scene work goes through Fx.call so it runs on the
 * FX thread. The views are children of one StackPane, and the visible one is the view the last
 * menu choice selected.
 */
package com.velvator.ipacket.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvator.ipacket.Captures;
import com.velvator.ipacket.Fx;
import com.velvator.ipacket.model.Packet;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PcapViewerTest {
	@TempDir
	File dir;
	private PcapViewer viewer;
	private Stage stage;
	private BorderPane center;
	private StackPane views;

	@BeforeEach
	public void start() throws Exception {
		viewer = new PcapViewer();
		// The Stage is created and started on the FX thread; Fx.call waits for this and hands back
		// the stage.
		stage = Fx.call(() -> {
			Stage s = new Stage();
			viewer.start(s);
			return s;
		});
		// The root BorderPane's center is another BorderPane, whose center scrolls the StackPane
		// of views; the tests rely on this nesting.
		center = (BorderPane) ((BorderPane) stage.getScene().getRoot()).getCenter();
		views = (StackPane) ((ScrollPane) center.getCenter()).getContent();
	}

	@AfterEach
	public void close() throws Exception {
		// Fx turns implicit exit off, so the toolkit outlives each stage, and every test closes
		// its own.
		Fx.call(() -> {
			stage.close();
			return null;
		});
	}

	private void open() throws Exception {
		File file = Captures.write(dir, "mixed.pcap", Captures.mixed(ByteOrder.LITTLE_ENDIAN, 65535));
		Fx.call(() -> {
			viewer.open(file);
			return null;
		});
	}

	/**
	 * Chooses the menu entry of that text, as a click on it does.
	 */
	private void choose(String text) throws Exception {
		MenuBar menuBar = (MenuBar) ((BorderPane) stage.getScene().getRoot()).getTop();
		// The Menus are copied into a list of MenuItem so find can search top menus and submenus
		// the same way.
		MenuItem entry = find(new ArrayList<MenuItem>(menuBar.getMenus()), text);
		Fx.call(() -> {
			entry.fire();
			return null;
		});
	}

	private static MenuItem find(List<MenuItem> items, String text) {
		for (MenuItem item : items) {
			// Depth-first: an item's own text wins, otherwise its submenu is searched. find gives
			// null when nothing matches, and entry.fire would then throw.
			MenuItem found = text.equals(item.getText()) ? item
					: item instanceof Menu ? find(((Menu) item).getItems(), text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private Node shown() {
		// Takes the first visible view; get throws if none is visible.
		return views.getChildren().stream().filter(Node::isVisible).findFirst().get();
	}

	private static String pageText(WebView webView) throws Exception {
		// Polls up to 100 times at 100 ms for the load to succeed, then reads the text anyway, so
		// a slow page shows up as a failed content check.
		for (int i = 0; i < 100 && Fx.call(() -> webView.getEngine().getLoadWorker().getState()) != Worker.State.SUCCEEDED; i++) {
			Thread.sleep(100);
		}
		return Fx.call(() -> (String) webView.getEngine().executeScript("document.body.innerText"));
	}

	@Test
	public void startShowsTheTitledWindowWithItsStylesheetAndIcon() {
		assertTrue(stage.isShowing());
		assertEquals("PCAP-VIEWER", stage.getTitle());
		assertEquals(1, stage.getScene().getStylesheets().size());
		assertTrue(stage.getScene().getStylesheets().get(0).endsWith("com/velvator/ipacket/tools/PcapViewer.css"));
		assertEquals(1, stage.getIcons().size());
		assertFalse(stage.getIcons().get(0).isError());
	}

	@Test
	public void openFillsTheTableAndTimeShowsRelativeOrAbsoluteAtOnce() throws Exception {
		open();
		TableView<Packet> table = (TableView<Packet>) views.getChildren().get(0);
		assertEquals(6, table.getItems().size());
		assertEquals("6", ((Label) ((ButtonBar) center.getTop()).getButtons().get(1)).getText());
		// Column 7 joins L7, L4 and EtherType with slashes; ARP leaves the first two empty.
		assertEquals("HTTP/TCP/ET_IPv4", table.getColumns().get(7).getCellData(0));
		assertEquals("//ET_ARP", table.getColumns().get(7).getCellData(3));
		// Relative time counts from the first packet: 1700000000300000 - 1700000000050000 = 250000
		// us, shown as 0.250000, and the last packet shows 2.250000.
		assertEquals("0.000000", table.getColumns().get(2).getCellData(0));
		assertEquals("0.250000", table.getColumns().get(2).getCellData(1));
		assertEquals("2.250000", table.getColumns().get(2).getCellData(5));

		choose("Absolute");
		String cells = Fx.call(() -> {
			// CSS and layout are applied by hand so the cells redraw with the new time format
			// before their text is collected.
			stage.getScene().getRoot().applyCss();
			stage.getScene().getRoot().layout();
			return table.lookupAll(".table-cell").stream().map(cell -> ((TableCell<?, ?>) cell).getText())
					.collect(Collectors.joining(" "));
		});
		assertTrue(cells.contains("1700000000.050000"), cells);
		assertFalse(cells.contains("0.000000 "), cells);
		assertEquals("1700000002.300000", table.getColumns().get(2).getCellData(5));
	}

	@Test
	public void periodicityHistogramsLabelTheirBinsFromTheShortestGap() throws Exception {
		open();
		choose("Overall Periodicity");
		BarChart<String, Number> chart = (BarChart<String, Number>) ((BorderPane) shown()).getCenter();
		// gaps of 250000 and 750000 us: 50 bins 10204 us wide from 250000
		XYChart.Series<String, Number> series = chart.getData().get(0);
		assertEquals(50, series.getData().size());
		// The label is the middle of a bin: 250000 plus half of 500000 / 49 (about 5102) gives
		// 255102.
		assertEquals("255102", series.getData().get(0).getXValue());
		assertEquals(3, series.getData().get(0).getYValue());
		// The first bin holds the three 250000-us gaps and the last bin the two 750000-us gaps.
		assertEquals(2, series.getData().get(49).getYValue());

		choose("Protocol Periodicity");
		chart = (BarChart<String, Number>) ((BorderPane) shown()).getCenter();
		// the three HTTP packets are 250000 and 1750000 us apart
		assertEquals(1, chart.getData().size());
		assertEquals("HTTP", chart.getData().get(0).getName());
		// Same rule over 1500000 us: half of 1500000 / 49 is about 15306, giving 265306.
		assertEquals("265306", chart.getData().get(0).getData().get(0).getXValue());
	}

	@Test
	public void periodicityDataAndBasicStatisticsPagesShowTheirFigures() throws Exception {
		open();
		choose("Periodicity Data");
		String page = pageText((WebView) ((BorderPane) shown()).getCenter());
		// ALL: three HTTP packets over 2000000 us, at least 250000 us apart
		assertTrue(page.contains("Total Packet Count: 6"), page);
		assertTrue(page.contains("HTTP:0:11:22:33:44:55"), page);
		// 2000000 / 250000 gives 8 expected packets, and 3 of 8 is 37.5%, shown as 37.
		assertTrue(page.contains("expectedPackets:8"), page);
		assertTrue(page.contains("Reliability % (by time):37"), page);
		assertTrue(page.contains("Reliability % (by packets):37"), page);

		choose("Basic Statistics");
		page = pageText((WebView) ((BorderPane) shown()).getCenter());
		// 305 is the sum of the six frame sizes; the ARP frame is the smallest at 42 and the first
		// TCP frame the largest at 59.
		assertTrue(page.contains("NumberOfPackets:6\nNumberOfBytes:305\nMinPacketByteLength:42\nMaxPacketByteLength:59"), page);
		// one entry per MAC (the three hosts and the ARP broadcast) and per IP
		assertEquals(4, page.split("ByMacAddress").length - 1, page);
		// MAC1 is on frames 1, 2, 3, 5 and 6: 59 + 56 + 46 + 58 + 44 = 263.
		assertTrue(page.contains("ByMacAddress: 0:11:22:33:44:55\nNumberOfPackets:5\nNumberOfBytes:263"), page);
		assertTrue(page.contains("ByProtocol: HTTP\nNumberOfPackets:3"), page);
		// Three IP-to-MAC pairs, one per IPv4 host, with the MAC printed in hex without leading
		// zeros.
		assertEquals(3, page.split("=>").length - 1, page);
		assertTrue(page.contains("10.0.0.3=>a:b:c:d:e:f"), page);

		choose("Packets");
		assertSame(views.getChildren().get(0), shown());
	}

	@Test
	public void periodicityDataAndBasicStatisticsPagesShowNoPacketsBeforeACaptureIsOpened() throws Exception {
		// Before a capture is opened the pages still render, with zero counts and a zero average.
		choose("Periodicity Data");
		String page = pageText((WebView) ((BorderPane) shown()).getCenter());
		assertTrue(page.contains("Total Packet Count: 0"), page);

		choose("Basic Statistics");
		page = pageText((WebView) ((BorderPane) shown()).getCenter());
		assertTrue(page.contains("NumberOfPackets:0\nNumberOfBytes:0"), page);
		assertTrue(page.contains("AveragePacketByteLength:0"), page);
	}
}
