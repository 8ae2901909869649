/*
 * A JavaFX desktop viewer that reads a pcap capture file and shows its packets in a sortable
 * table, with other views for period histograms, periodicity figures and per-MAC and per-protocol
 * statistics rendered as HTML in a WebView. start builds one scene in which a StackPane holds the
 * packet table, a chart pane and a statistics pane, and menu handlers switch between them with
 * showChild. open fills the table's items and its user data with the same packet list, and the
 * analytics views read from the table. The Time column formats each packet through toTime, which
 * depends on the AbsoluteTime flag and on the base timestamp that open takes from the first
 * packet. The panes and the packet-count label must be built by buildMainPane before any menu
 * handler runs, since the handlers reach them through fields.
 */
package com.velvator.ipacket.tools;

import com.velvator.ipacket.PcapReader;
import com.velvator.ipacket.model.IpPacket;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PacketL4Version;
import com.velvator.ipacket.model.PacketL7Protocol;
import com.velvator.ipacket.model.PcapGlobalHeader;
import com.velvator.ipacket.statistics.BasicStatistics;
import com.velvator.ipacket.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.BarChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * The UI nodes are kept in fields so that the menu handlers can reach them after buildMainPane has
 * run. They stay null until start is called on the JavaFX thread.
 */
public class PcapViewer extends Application {
	private static final String TITLE = "PCAP-VIEWER";
	private static final int WIDTH = 800;
	private static final int HEIGHT = 600;
	private static final String CSS_FILENAME = "PcapViewer.css";
	private static final String PROGRAM_IMAGE = "/images/viewer_icon.png";
	/**
	 * Parent of the three alternative views. Only the child passed to showChild is visible.
	 */
	private StackPane mainPacketView = null;
	/**
	 * Its items are the packets on display, and its user data holds the same list for the
	 * statistics and periodicity views.
	 */
	private TableView<Packet> mainPacketTable = null;
	/**
	 * Shared by both histograms and the periodicity HTML. Each of those views replaces its center,
	 * so only the last one drawn is kept.
	 */
	private BorderPane overallRatePane = null;
	private BorderPane statisticsPane = null;
	/**
	 * Created in buildButtonBar and updated by open with the number of rows loaded.
	 */
	private Label numberOfPackets = null;
	/**
	 * When false, the Time column shows each timestamp minus BaseTimeSec/BaseTimeUsec. The Edit >
	 * Time radio items toggle it.
	 */
	private boolean AbsoluteTime = false;
	/**
	 * These are zero until a non-empty file is opened, so before that relative times equal
	 * absolute ones.
	 */
	public int BaseTimeSec = 0;
	public int BaseTimeUsec = 0;
	/**
	 * The reader of the last opened file, kept so that the next open can close it through
	 * setReader.
	 */
	private PcapReader reader = null;
	
    @Override
    public void start(Stage primaryStage) {
        try {
        	Pane mainPane = buildMainPane(primaryStage);
            Scene scene = new Scene(mainPane
            		, WIDTH
            		, HEIGHT
            		);
            // The stylesheet is looked up relative to this class's package, not the classpath
            // root.
            scene.getStylesheets().add(getClass().getResource(CSS_FILENAME).toExternalForm());
            primaryStage.setTitle(TITLE);
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream(PROGRAM_IMAGE)));
            primaryStage.setScene(scene);
            primaryStage.show();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * mainPacketView is built first because the scroll pane wraps it. The menu handlers only touch
     * mainPacketTable when they fire, which is after this method has returned.
     */
    public Pane buildMainPane(Stage stage) {
        mainPacketView = buildMainPCapView();
        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setContent(mainPacketView);
        
        BorderPane centerPane = new BorderPane();
        centerPane.setTop(buildButtonBar());
        centerPane.setCenter(scrollPane);
                
        BorderPane mainPane = new BorderPane();
        mainPane.setTop(buildMenuBar(stage));
        mainPane.setCenter(centerPane);
        
        // This chain of bindings passes the stage width down to the packet view, so the table and
        // charts stretch with the window.
        mainPacketView.prefWidthProperty().bind(scrollPane.widthProperty());
        scrollPane.prefWidthProperty().bind(centerPane.widthProperty());
        centerPane.prefWidthProperty().bind(mainPane.widthProperty());
        mainPane.prefWidthProperty().bind(stage.widthProperty());
        return mainPane;
    }
    
    /**
     * numberOfPackets must exist before open can run. That holds because open is reachable only
     * from the menu built in the same pass.
     */
    public ButtonBar buildButtonBar() {
    	ButtonBar buttonBar = new ButtonBar();
    	buttonBar.setPadding(new Insets(5, 5, 5, 5));
    	buttonBar.getButtons().add(new Label("#Packets"));
    	numberOfPackets = new Label();
    	numberOfPackets.setText("0");
    	buttonBar.getButtons().add(numberOfPackets);
    	
    	Button cancelBtn = new Button("Cancel");
    	// Marks the button as the one fired by the Escape key in this scene.
    	cancelBtn.setCancelButton(true);
    	buttonBar.getButtons().add(cancelBtn);
    	return buttonBar;
    }

    public MenuBar buildMenuBar(Stage stage) {
    	MenuBar menuBar = new MenuBar();
        menuBar.prefWidthProperty().bind(stage.widthProperty());
        
        Menu fileMenu = new Menu("File");
        MenuItem openMenuItem = new MenuItem("Open");
        // showOpenDialog blocks until the user chooses, and returns null on cancel, in which case
        // nothing is loaded.
        openMenuItem.addEventHandler(ActionEvent.ACTION, e -> {
        	FileChooser fileChooser = new FileChooser();
        	fileChooser.setTitle("Open Pcap File");
        	File file = fileChooser.showOpenDialog(stage);
        	if (file != null) {
        		open(file);
        	}
        	e.consume();
        });
        MenuItem saveMenuItem = new MenuItem("Save");
        MenuItem saveAsMenuItem = new MenuItem("Save As");
        MenuItem exitMenuItem = new MenuItem("Exit");
        exitMenuItem.setOnAction((event) -> {
        	Platform.exit();
        });
        fileMenu.getItems().addAll(openMenuItem
        		, saveMenuItem
        		, saveAsMenuItem
        		, new SeparatorMenuItem()
        		, exitMenuItem
        		);
        
        Menu editMenu = new Menu("Edit");
        // Both time items share one toggle group, so exactly one stays selected. Relative starts
        // selected to match AbsoluteTime being false.
        ToggleGroup timeGroup = new ToggleGroup();
        RadioMenuItem relativeTimeItem = new RadioMenuItem("Relative");
        relativeTimeItem.setToggleGroup(timeGroup);
        relativeTimeItem.setSelected(true);
        relativeTimeItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	AbsoluteTime = false;
            	// The cell value factories compute each time string once per cell, so refresh is
            	// needed to make the Time column call toTime again with the new flag.
            	mainPacketTable.refresh();
            }
        });

        RadioMenuItem absoluteTimeItem = new RadioMenuItem("Absolute");
        absoluteTimeItem.setToggleGroup(timeGroup);
        absoluteTimeItem.setSelected(false);
        absoluteTimeItem.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
            	AbsoluteTime = true;
            	mainPacketTable.refresh();
            }
        });

        Menu timeMenu = new Menu("Time");
        timeMenu.getItems().addAll(relativeTimeItem
        		, absoluteTimeItem
        		);
        editMenu.getItems().addAll(timeMenu);
  
        Menu analyticsMenu = new Menu("Analytics");
        MenuItem packetsMenuItem = new MenuItem("Packets");
        // Each analytics item rebuilds its view from the current packets and then makes that view
        // the visible child.
        packetsMenuItem.setOnAction((e) -> {
        	displayPackets();
        });
        analyticsMenu.getItems().addAll(packetsMenuItem);        
        MenuItem overallPeriodMenuItem = new MenuItem("Overall Periodicity");
        overallPeriodMenuItem.setOnAction((e) -> {
        	plotOverallRate();
        });        
        analyticsMenu.getItems().addAll(overallPeriodMenuItem);
        MenuItem protocolPeriodMenuItem = new MenuItem("Protocol Periodicity");
        protocolPeriodMenuItem.setOnAction((e) -> {
        	plotProtocolPeriod();
        });
        analyticsMenu.getItems().addAll(protocolPeriodMenuItem);
        MenuItem periodicityDataMenuItem = new MenuItem("Periodicity Data");
        periodicityDataMenuItem.setOnAction((e) -> {
        	displayPeriodicityData();
        });
        analyticsMenu.getItems().addAll(periodicityDataMenuItem);
        MenuItem basicStatisticsMenuItem = new MenuItem("Basic Statistics");
        basicStatisticsMenuItem.setOnAction((e) -> {
        	displayBasicStatistics();
        });
        analyticsMenu.getItems().addAll(basicStatisticsMenuItem);        
        
        Menu sqlMenu = new Menu("SQL");
        ToggleGroup tGroup = new ToggleGroup();
        RadioMenuItem mysqlItem = new RadioMenuItem("MySQL");
        mysqlItem.setToggleGroup(tGroup);
        RadioMenuItem oracleItem = new RadioMenuItem("Oracle");
        oracleItem.setToggleGroup(tGroup);
        oracleItem.setSelected(true);
        sqlMenu.getItems().addAll(mysqlItem
        		, oracleItem
        		, new SeparatorMenuItem()
        		);
        Menu tutorialMenu = new Menu("Tutorial");
        tutorialMenu.getItems().addAll(new CheckMenuItem("Java")
        		, new CheckMenuItem("JavaFX")
        		, new CheckMenuItem("Swing")
        		);
        sqlMenu.getItems().add(tutorialMenu);
        menuBar.getMenus().addAll(fileMenu
        		, editMenu
        		, analyticsMenu
        		, sqlMenu
        		);
        
        return menuBar;
    }

    /**
     * Reads a capture into the table; File > Open calls it with the chosen file.
     */
    public void open(File file) {
		// setReader runs before any reading, so the previous reader is closed even if this file
		// then fails to parse. A failure before the clear leaves the table showing the old
		// capture.
		try {
			PcapReader reader = new PcapReader(file.getAbsolutePath(), new FileInputStream(file));
			setReader(reader);
        	PcapGlobalHeader header = reader.readPcapGlobalHeader();
        	List<Packet> packets = reader.readPackets(header);
        	// Relative times count from the first packet.
        	if (!packets.isEmpty()) {
        		// For example, if the first record has ts_sec 1000 and ts_usec 250000, that packet
        		// shows as 0.000000 in relative mode.
        		BaseTimeSec = packets.get(0).getPcapPacket().ts_sec;
        		BaseTimeUsec = packets.get(0).getPcapPacket().ts_usec;
        	}
        	// The table is cleared first so that a new file replaces the rows instead of appending
        	// to them.
        	mainPacketTable.getItems().clear();
        	mainPacketTable.getItems().addAll(FXCollections.observableArrayList(packets));
        	// The statistics and periodicity views read this list, not the table items.
        	mainPacketTable.setUserData(packets);
        	numberOfPackets.setText(Integer.toString(mainPacketTable.getItems().size()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    }

    /**
     * The table is added first and visible. The other two panes are hidden, so the packet list is
     * what the user sees first.
     */
    private final StackPane buildMainPCapView() {
    	StackPane stackPane = new StackPane();
    	
		mainPacketTable = buildMainPCapTable();
		// Until a capture is opened, the statistics and periodicity views read no packets.
		mainPacketTable.setUserData(List.of());
		StackPane.setAlignment(mainPacketTable, Pos.CENTER);
		mainPacketTable.setVisible(true);
		stackPane.getChildren().add(mainPacketTable);
		
		overallRatePane = new BorderPane();
		overallRatePane.setVisible(false);
		StackPane.setAlignment(overallRatePane, Pos.CENTER);
		stackPane.getChildren().add(overallRatePane);

		statisticsPane = new BorderPane();
		statisticsPane.setVisible(false);
		StackPane.setAlignment(statisticsPane, Pos.CENTER);
		stackPane.getChildren().add(statisticsPane);

		return stackPane;
    }
    
	/**
	 * Each cell value factory builds a new, unbound string property from the packet. Cells change
	 * only when the table re-renders, not when packet fields change.
	 */
	private TableView<Packet> buildMainPCapTable() {
		TableView<Packet> table = new TableView<Packet>();
		
		TableColumn<Packet, String> column = new TableColumn<>("Error");
		column.setPrefWidth(30);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			property.setValue(Integer.toString(item.getValue().getErrorCode()));
			return property;
		});
		table.getColumns().add(column);
		
		column = new TableColumn<>("#");
		column.setPrefWidth(30);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			property.setValue(Integer.toString(item.getValue().getPacketNumber()));
			return property;
		});
		table.getColumns().add(column);
		
		column = new TableColumn<>("Time");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			// Depends on AbsoluteTime and the base time at the moment the cell is rendered.
			property.setValue(toTime(item.getValue()));
			return property;
		});
		table.getColumns().add(column);

		column = new TableColumn<>("SourceMac");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			String value = "";
			// Packets with no Ethernet layer show an empty MAC instead of failing.
			if (item.getValue() != null && item.getValue().getEthernetPacket() != null)
				value = Utils.toMacAddress(item.getValue().getEthernetPacket().getSrcMAC());
			property.setValue(value);
			return property;
		});
		table.getColumns().add(column);

		column = new TableColumn<>("DestinationMac");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			String value = "";
			if (item.getValue() != null && item.getValue().getEthernetPacket() != null)
				value = Utils.toMacAddress(item.getValue().getEthernetPacket().getDestMAC());
			property.setValue(value);
			return property;
		});
		table.getColumns().add(column);
		
		column = new TableColumn<>("SourceIP");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			IpPacket ipPacket = item.getValue().getIpPacket();
			// There are three cases: no IP layer or no version gives a message, IPv4 gives the
			// dotted address, and any other version is named after "No IPv4: ".
			if (ipPacket == null || ipPacket.getIp_version() == null) {
				property.setValue("No IP packet in message.");
			} else if (ipPacket.getIp_version() == PacketL4Version.IPv4) {
				property.setValue(Utils.toIPAddress(ipPacket.getSource_address()));
			} else {
				property.setValue("No IPv4: " + ipPacket.getIp_version());
			}
			return property;
		});
		table.getColumns().add(column);
		
		column = new TableColumn<>("DestinationIP");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			IpPacket ipPacket = item.getValue().getIpPacket();
			// Unlike the source column, every case other than IPv4 leaves this cell blank.
			if (ipPacket == null ) {
				property.setValue("");
			} else if (ipPacket.getIp_version() == null) {
				property.setValue("");
			} else if (ipPacket.getIp_version() == PacketL4Version.IPv4) {
				property.setValue(Utils.toIPAddress(ipPacket.getDestination_address()));
			} else {
				property.setValue("");
			}
			return property;
		});
		table.getColumns().add(column);

		column = new TableColumn<>("L4/L7-Protocol");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			String value1 = "";
			if (item.getValue() != null && item.getValue().getIpPacket() != null && item.getValue().getIpPacket().getProtocol() != null)
				value1 = item.getValue().getIpPacket().getProtocol().toString();
			String value2 = "";
			if (item.getValue() != null && item.getValue().getEthernetPacket() != null && item.getValue().getEthernetPacket().getEtherType() != null)
				value2 = item.getValue().getEthernetPacket().getEtherType().toString();
			String value3 = "";
			if (item.getValue() != null && item.getValue().getTcpPacket() != null && item.getValue().getTcpPacket().getL7Protocol() != null)
				value3 = item.getValue().getTcpPacket().getL7Protocol().toString();
			// The parts are ordered L7 protocol, IP protocol, EtherType, and a missing part stays
			// empty. A packet with only an EtherType shows "//" followed by that type.
			property.setValue(value3 + "/" + value1 + "/" + value2);
			return property;
		});
		table.getColumns().add(column);
		
		column = new TableColumn<>("Length");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			if (item.getValue() != null && item.getValue().getPcapPacket() != null)
				property.setValue(Integer.toString(item.getValue().getPcapPacket().incl_len));
			else
				property.setValue("");
			return property;
		});
		table.getColumns().add(column);
		
		column = new TableColumn<>("SLength");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			if (item.getValue() != null && item.getValue().getPacket() != null)
				property.setValue(Integer.toString(item.getValue().getPacket().length));
			else
				property.setValue("");
			return property;
		});
		table.getColumns().add(column);
		
		column = new TableColumn<>("Ports");
		column.setPrefWidth(100);
		column.setCellValueFactory(item -> {
			SimpleStringProperty property = new SimpleStringProperty();
			String value1 = "";
			// Only TCP packets have ports. Any other packet shows just "->".
			if (item.getValue() != null && item.getValue().getTcpPacket() != null)
				value1 = Integer.toString(item.getValue().getTcpPacket().getSourcePort());
			String value2 = "";
			if (item.getValue() != null && item.getValue().getTcpPacket() != null)
				value2 = Integer.toString(item.getValue().getTcpPacket().getDestinationPort());
			property.setValue(value1 + "->" + value2);
			return property;
		});
		table.getColumns().add(column);
		
		return table;
	}
	
	private final void displayPackets() {
		showChild(mainPacketView, mainPacketTable);
	}
	
	private final void plotOverallRate() {
        // Reads the table's items, which hold the same packets that open stored as user data.
        List<Packet> packets = mainPacketTable.getItems();
        long[] data = PcapAnalyzer.collectOverallPeriods(packets);
        BarChart histogram = PcapAnalyzer.buildHistogram("Overal Periodicity"
        		, "Overall"
        		, Orientation.HORIZONTAL
        		, "period(usecs)"
        		, "NumPackets"
        		, data
        		);
        overallRatePane.setCenter(histogram);
        showChild(mainPacketView, overallRatePane);
	}

	private final void plotProtocolPeriod() {
        List<Packet> packets = mainPacketTable.getItems();
        // Protocol name mapped to the list of periods measured for that protocol. All the series
        // go into one chart.
        Map<String, List<Long>> data = PcapAnalyzer.collectProtocolPeriods(packets);
        BarChart histogram = PcapAnalyzer.buildHistogram("Protocol Period"
        		, Orientation.HORIZONTAL
        		, "period(usecs)"
        		, "NumPackets"
        		, data
        		);
        overallRatePane.setCenter(histogram);
        showChild(mainPacketView, overallRatePane);
	}
	

	private final void displayBasicStatistics() {
        // The user data is an empty list until a file has been opened, because only the Open
        // handler sets the packets.
        List<Packet> packets = (List<Packet>) mainPacketTable.getUserData();
        BasicStatistics stats = PcapAnalyzer.computeBasicStatistics(packets);
        // The page lists totals, then one block per MAC address, one per L7 protocol, then the
        // IP-to-MAC pairs.
        StringBuilder html = new StringBuilder();
        displayNodeStatistics(html
        		, "Total"
        		, stats.getTotal()
        		);
        // Arrays use identity for equals and hashCode, so entries are reached by iterating the key
        // set, not by looking up a freshly built address.
        Map<byte[], BasicStatistics.NodeStatistics> mapOfMacs = stats.getMapOfMacs();
        for (byte[] key: mapOfMacs.keySet()) {
        	String macStr = Utils.toMacAddress(key);
        	displayNodeStatistics(html
                	, "ByMacAddress: " + macStr
            		, mapOfMacs.get(key)
            		);
        }
        Map<PacketL7Protocol, BasicStatistics.NodeStatistics> mapOfProtocols = stats.getMapOfProtocols();
        for (PacketL7Protocol key: mapOfProtocols.keySet()) {
        	displayNodeStatistics(html
                	, "ByProtocol: " + key.name()
            		, mapOfProtocols.get(key)
            		);
        }
        appendln(html, "<ul>Map of Ip to Mac Address</ul>");
        Map<byte[], byte[]> macIpMap = stats.getMacIpMap();
        for (byte[] ip: macIpMap.keySet()) {
        	appendln(html, "<li>" + Utils.toIPAddress(ip) + "=>" + Utils.toMacAddress(macIpMap.get(ip)) + "</li>");
        }
        // A new WebView is created on each call and replaces the previous one in the pane.
        WebView webView = new WebView();
        WebEngine webEngine = webView.getEngine();
        webEngine.loadContent(toHtmlPage("Basic Statistics", html.toString()).toString());
        statisticsPane.setCenter(webView);
        showChild(mainPacketView, statisticsPane);        
	}

	/**
	 * Writes one titled list of packet count, byte total, minimum, maximum and average length.
	 */
	private final void displayNodeStatistics(StringBuilder html, String title, BasicStatistics.NodeStatistics stats) {
		appendln(html, "<ul>" + title);
		appendln(html, "<li>NumberOfPackets:" + stats.numPackets + "</li>");
		appendln(html, "<li>NumberOfBytes:" + stats.numBytes + "</li>");
		appendln(html, "<li>MinPacketByteLength:" + stats.minBytes + "</li>");
		appendln(html, "<li>MaxPacketByteLength:" + stats.maxBytes + "</li>");
		// The guard shows 0 for a node with no packets instead of dividing by zero.
		appendln(html, "<li>AveragePacketByteLength:" + (stats.numPackets == 0 ? 0 : stats.numBytes/stats.numPackets) + "</li>");
		appendln(html, "</ul>");
	}

	/**
	 * Turns a map of name to parameter to value into one list per name. It reuses the chart pane,
	 * so it replaces any histogram shown there.
	 */
	private final void displayPeriodicityData() {
        List<Packet> packets = (List<Packet>) mainPacketTable.getUserData();
        StringBuilder html = new StringBuilder();
        // Counts the user-data list, which is empty before any file is opened.
        appendln(html, "<ul>Total Packet Count: " + packets.size() + "</ul>");
        Map<String, Map<String, Long>> map = PcapAnalyzer.getPeriodicityData(packets);
        for (String name: map.keySet()) {
        	appendln(html, "<ul>" + name);
        	Map<String, Long> params = map.get(name);
        	for (String key: params.keySet()) {
                appendln(html, "<li>" + key + ":" + params.get(key) + "</li>");
        	}
            appendln(html, "</ul>");
        }
        WebView webView = new WebView();
        WebEngine webEngine = webView.getEngine();
        webEngine.loadContent(toHtmlPage("Periodicity Data", html.toString()).toString());
        overallRatePane.setCenter(webView);
        showChild(mainPacketView, overallRatePane);
	}
	
	/**
	 * Compares by identity. A node that is not a child of parent hides every child.
	 */
	public static void showChild(Pane parent, Node child) {
        for (Node c : parent.getChildren()) {
        	// Visibility alone picks the view; the children stay in the StackPane and keep their
        	// state.
        	c.setVisible(child == c);
        }
	}
    
	/**
	 * With base 10.900000 and a packet at 12.100000, the raw difference is 2 s and -800000 µs. The
	 * borrow turns that into 1.200000.
	 */
	private String toTime(Packet packet) {
		long tsec = packet.getPcapPacket().ts_sec;
		int tusec = packet.getPcapPacket().ts_usec;
		if (!AbsoluteTime) {
			// relative to the base time, borrowing a second when the microseconds go negative
			tsec = (tsec - BaseTimeSec);
			tusec = (tusec - BaseTimeUsec);
			if (tusec < 0) {
				tsec -= 1;
				tusec += 1000000;
			}
		}
		// %06d pads the microseconds, so 5000 µs prints as .005000, not .5000.
		return tsec + "." + String.format("%06d", tusec);
	}
	
	private void setReader(PcapReader reader) throws Exception {
		// The old reader is closed only once a new one replaces it.
		if (this.reader != null) {
			this.reader.close();
		}
		this.reader = reader;
	}

	/**
	 * The title and body are inserted as given, without escaping. A null body yields a page with
	 * an empty body.
	 */
	public static final StringBuilder toHtmlPage(String title, String bodyStr) {
		StringBuilder html = new StringBuilder();
		appendln(html, "<!doctype html>");
		appendln(html, "<html lang=\"en\">");
		appendln(html, "<head>");
		appendln(html, "<meta charset=\"utf-8\">");
		appendln(html, "<title>" + title + "</title>");
		appendln(html, "<link rel=\"stylesheet\" href=\"css/styles.css?v=1.0\">");
		appendln(html, "<style>");
		// Inline styles make ul titles bold and medium and li entries normal and small, in a
		// monospace font.
		appendln(html, "body {background-color: powderblue;font-family: monospace; font-size: small; font-weight: normal;}");
		appendln(html, "ul   {font-family: monospace; font-size: medium; font-weight: bold;list-style-type: circle;}");
		appendln(html, "li   {font-family: monospace; font-size: small; font-weight: normal;}");
		appendln(html, "</style>");
		appendln(html, "</head>");
		appendln(html, "<body>");
		if (bodyStr != null)
			appendln(html, bodyStr);
		appendln(html, "</body>");
		appendln(html, "</html>");
		return html;
	}

	/**
	 * Every fragment goes on its own line in the generated HTML.
	 */
	private static final void appendln(StringBuilder buf, String line) {
		buf.append(line);
		buf.append("\n");
	}

	public static void main(String[] args) {
        // launch creates a PcapViewer instance and calls start on the JavaFX application thread.
        launch(PcapViewer.class, args);
    }
}
