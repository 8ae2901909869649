/*
 * Holds fixed viewer settings as private constants: the window title, an 800 by 600 size, the
 * stylesheet file name and the icon resource path.
 */
package com.velvator.ipacket.tools;

/**
 * Parameters for PcapViewer.
 *
 */
public class PcapViewerConfig {
    private static final String TITLE = "PCAP-VIEWER";
    private static final int WIDTH = 800;
    private static final int HEIGHT = 600;
    private static final String CSS_FILENAME = "PcapViewer.css";
    private static final String PROGRAM_IMAGE  = "/images/viewer_icon.png";
}
