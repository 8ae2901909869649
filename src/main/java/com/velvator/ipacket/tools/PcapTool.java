/*
 * Command-line tool that walks a directory tree and handles each file it finds. It either
 * summarises each pcap file as one row of an Excel .xls sheet, or runs tshark -V on each file and
 * saves the text beside it as name.out. Arguments are read left to right. The options -d, -s and
 * -o set the directory, sheet name and output file. The words excel and vector run a job at once
 * with the values set so far, so options must come before the command. A failure on one file is
 * printed and the walk goes on.
 */
package com.velvator.ipacket.tools;

import com.velvator.ipacket.ByteInputStream;
import com.velvator.ipacket.PcapReader;
import com.velvator.ipacket.model.Packet;
import com.velvator.ipacket.model.PcapGlobalHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * This program reads in pcap files in specified directory and writes a summary of file information into
 * an excel workbook.
 *
 */
public class PcapTool {

    /**
     * Each option consumes the following argument, so an option given last with no value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws Exception {
        String directory = "c:/pcaps/";
        String sheetname = "basic";
        String output = "workbook.xls";

        for (int i=0; i<args.length; i++) {
            System.out.println("args["+i+"]="+args[i]);
            if ("-d".equals(args[i])) {
                directory = args[++i];
            } else if ("-s".equals(args[i])) {
                sheetname = args[++i];
            } else if ("-o".equals(args[i])) {
                output = args[++i];
            } else if ("excel".equalsIgnoreCase(args[i])) {
                // Runs as soon as it is read, so one call may run several jobs, each with the
                // settings current at that point.
                new PcapTool().excel(directory, sheetname, output);
            } else if ("vector".equalsIgnoreCase(args[i])) {
                new PcapTool().genTextVectors(directory);
            }
        }
    }

    public void genTextVectors(String directory) throws Exception {
        processVectorFile(new File(directory));
    }

    /**
     * Recurses depth-first into directories and treats every non-directory as a capture to
     * convert.
     */
    public void processVectorFile(File file) throws Exception {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                processVectorFile(f);
            }
        } else {
            try {
                processVector(file);
            } catch (Exception ex) {
                System.err.println("Failed to process: " + file.getName());
                ex.printStackTrace();
            }
        }
    }


    /**
     * One workbook and one sheet collect the rows of every file, and the workbook is written only
     * once, after the whole walk.
     */
    public void excel(String directory, String sheetname, String output) throws Exception {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet table = createTable(wb, sheetname);
        processExcelFile(new File(directory), table);
        saveExcelTable(output, wb);
    }

    public void processExcelFile(File file, HSSFSheet table) throws Exception {
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                processExcelFile(f, table);
            }
        } else {
            try {
                processPcap(file, table);
            } catch (Exception ex) {
                System.err.println("Failed to process: " + file.getName());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads the whole file into memory, parses the global header, then reads packets until
     * readPcapPacket returns null. It counts two problems: bytes left unread, and a computed
     * length that differs from the file size.
     */
    public void processPcap(File file, HSSFSheet table) throws Exception {
        int nproblems = 0;
        int packetCount = 0;
        int maxPacketSize = 0;
        int totalPcapDataSize = 0;
        int totalPcapPacketSize = 0;

        ByteInputStream in = new ByteInputStream(Files.readAllBytes(file.toPath()));
        PcapReader reader = new PcapReader(file.getName(), in);
        PcapGlobalHeader header = reader.readPcapGlobalHeader();
        // The header row is added only while the sheet is empty, so it appears once, above the
        // first file's row.
        if (table.getPhysicalNumberOfRows() == 0) {
            // Each cell goes into the next free column, so these headers must stay in the same
            // order as the value cells written below.
            HSSFRow row = createRow(table);
            createCell(row, "filename","filename");
            createCell(row, "problems","problems");
            createCell(row, "bytes","bytes");
            createCell(row, "endOfLastPacket","endOfLastPacket");
            createCell(row, "packetCount","packetCount");
            createCell(row, "maxPacketSize","maxPacketSize");
            createCell(row, "magic","magic");
            createCell(row, "major","major");
            createCell(row, "minor","minor");
            createCell(row, "thiszone","thiszone");
            createCell(row, "sigfigs","sigfigs");
            createCell(row, "snapLen","snapLen");
            createCell(row, "linkType","linkType");
            createCell(row, "PcapHeaderLength","PcapHeaderLength");
            createCell(row, "PcapPacketLength","PcapPacketLength");
            createCell(row, "pcapPacket.incl_len","pcapPacket.incl_len");
        }

        while (true) {
            Packet packet = reader.readPcapPacket(header);
            if (packet == null) break;
            packetCount += 1;

            System.out.println("Packet found length="+packet.getPcapPacket().incl_len+","+packet.getPcapPacket().orig_len);

            // The file holds incl_len bytes of each packet, which may be cut short of orig_len.
            maxPacketSize = maxPacketSize>packet.getPcapPacket().incl_len? maxPacketSize:packet.getPcapPacket().incl_len;
            totalPcapDataSize += packet.getPcapPacket().incl_len;
        }


        // Leftover input means the packet loop stopped before the end of the data.
        if (in.available() > 0) {
            nproblems += 1;
        }

        // 24-byte global header plus a 16-byte header per packet
        int length = Packet.PcapHeaderLength + packetCount*Packet.PcapPacketLength + totalPcapDataSize;
        // Example: 2 packets holding 60 bytes each give 24 + 2*16 + 120 = 176, which must equal
        // the file size.
        if (length != file.length()) {
            nproblems += 1;
        }

        HSSFRow row = createRow(table);
        createCell(row, "filename",file.getName());
        createCell(row, "problems",Integer.toString(nproblems));
        createCell(row, "bytes",Long.toString(file.length()));
        createCell(row, "endOfLastPacket",Integer.toString(length));
        createCell(row, "packetCount",Integer.toString(packetCount));
        createCell(row, "maxPacketSize",Integer.toString(maxPacketSize));
        // The magic is shown in hex, since its byte order tells how the rest of the header is
        // read.
        createCell(row, "magic","0x"+Long.toHexString(header.magic));
        createCell(row, "major",Integer.toString(header.major));
        createCell(row, "minor",Integer.toString(header.minor));
        createCell(row, "thiszone",Integer.toString(header.thiszone));
        createCell(row, "sigfigs",Integer.toString(header.sigfigs));
        createCell(row, "snapLen",Integer.toString(header.snapLen));
        createCell(row, "linkType",Integer.toString(header.network));
        createCell(row, "PcapHeaderLength",Integer.toString(Packet.PcapHeaderLength));
        createCell(row, "PcapPacketLength",Integer.toString(Packet.PcapPacketLength));
        createCell(row, "pcapPacket.incl_len",Integer.toString(totalPcapDataSize));
    }

    private HSSFSheet createTable(HSSFWorkbook wb, String sheetname) {
        return wb.createSheet(sheetname);
    }

    /**
     * The new row index is the count of existing rows, which matches the next row only while rows
     * fill from 0 without gaps.
     */
    private HSSFRow createRow(HSSFSheet table) {
        return table.createRow(table.getPhysicalNumberOfRows());
    }

    private void createCell(HSSFRow row, String name, String value) {
        HSSFCell cell = row.createCell(row.getPhysicalNumberOfCells());
        cell.setCellValue(value);

    }
    /**
     * Writes to the input's absolute path with .out appended.
     */
    private void processVector(File file)  {
        File out = new File(file.getAbsolutePath()+".out");
        // No shell runs, so tshark's output is redirected to the file here and each path stays
        // one argument, spaces and all.
        processTShark(new ProcessBuilder("tshark", "-V", "-r", file.getPath()).redirectOutput(out));
    }

    /**
     * Echoes the command, sends tshark's error output to this process's stderr, and waits for it
     * to exit, so files run one at a time.
     */
    private void processTShark(ProcessBuilder builder) {
        System.err.println("process: "+String.join(" ", builder.command()));
        try {
            Process p = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
            p.waitFor();
        } catch (Exception err) {
            err.printStackTrace();
        }


    }

    /**
     * Runtime.exec splits cmdline on whitespace and this method echoes the process's standard
     * output line by line.
     */
    private void processTSharkUnitTest(String cmdline) {
        System.err.println("process: "+cmdline);
        try {
            Process p = Runtime.getRuntime().exec(cmdline);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = input.readLine()) != null) {
                System.out.println(line);
            }
            input.close();
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    public static void saveExcelTable(String filename, HSSFWorkbook wb) throws Exception {

        FileOutputStream fileOut = new FileOutputStream(filename);
        wb.write(fileOut);
        fileOut.close();
    }

    /**
     * The one pattern's group 1 is the bracketed number with its brackets, and group 2 is the
     * digits alone.
     */
    public static List<String> createVector() {
        List<String> list = new ArrayList<>();
        list.add("\\[Version\\]: (\\[([0-9]+)\\])");
        return list;
    }

    /**
     * The whole string must match the expression, and null is returned on a mismatch or when there
     * are fewer than two groups. For example, "[Version]: [3]" with the createVector pattern gives
     * {"[3]", "3"}.
     */
    public static String[] getKeyValue(String str, String expression) {
        if (!Pattern.matches(expression, str)) {
            System.err.println("Pattern fails to match: "+expression+", "+str);
            return null;
        }
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(str);
        if (matcher.groupCount() < 2) {
            System.err.println("Problem group count expecetd 2 but got: "+matcher.groupCount());
            return null;
        }
        String[] strings = new String[2];
        if (matcher.find()) {
            strings[0] = matcher.group(1);
            strings[1] = matcher.group(2);
        }
        return strings;
    }


}
