/*
 * Finds the address of the update XML, either from the server section of update.ini or by asking a
 * LAN server over UDP broadcast. Both ini readers end the process when update.ini is missing. On a
 * LAN, setUrlForLan takes the broadcast address from ifconfig output, sends a fixed request and
 * waits for a reply in incoming. isLegalUrlForLan then pulls an http URL out of that reply into
 * xmlUrl, so it must run after setUrlForLan.
 */
package info;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import util.Debug;
import util.ParseIniFile;
import util.ToolKit;

public class XmlUrl {

	/**
	 * Requests go to this port on the broadcast address; the local socket binds RECEIVE_PORT to
	 * receive the reply.
	 */
	private static final int SERVER_PORT = 10030;

	private static final int RECEIVE_PORT = 10029;

	private DatagramSocket ds;

	private DatagramPacket outgoing;

	private DatagramPacket incoming;

	private int bufferSize;

	private int timeout;

	public String xmlUrl ;

	public static String xmlName = "";

	private String broadcastAddr = null;
	
	private byte[] sendData;

	/*
	 * 构造方法
	 */
	public XmlUrl() {
		// A reply longer than bufferSize bytes is cut off, and timeout is the wait in milliseconds
		// for each receive.
		bufferSize = 8192;
		timeout = 2000;
		xmlUrl = "";
		sendData = "046227".getBytes();
	}

	/*
	 * 设置互联网模式下的url
	 */
	public void setUrlForInternetwork() {
		String iniFile = ToolKit.getInstance().getCurrentPath()
				.concat(File.separator).concat("update.ini");
		Debug.writeLogFile(null, "Get iniFile Is " + iniFile);
		// The parser is built before the existence check; a missing file ends the process with
		// status -1 before anything is read.
		ParseIniFile parseFile = new ParseIniFile(iniFile, "1");
		if (!(new File(iniFile).exists())) {
			Debug.writeLogFile(null, "Ini file " + iniFile + "not exists!");
			System.exit(-1);
		}
		parseFile.readIniFile();
		xmlUrl = parseFile.getValue("server", "xmlfileurl");
		Debug.writeLogFile(null, "Get Internet Url Is " + xmlUrl);
	}
	
	public static String getxmlfilename() {
		String iniFile = ToolKit.getInstance().getCurrentPath()
				.concat(File.separator).concat("update.ini");
		Debug.writeLogFile(null, "Get iniFile Is " + iniFile);
		ParseIniFile parseFile = new ParseIniFile(iniFile, "1");
		if (!(new File(iniFile).exists())) {
			Debug.writeLogFile(null, "Ini file " + iniFile + "not exists!");
			System.exit(-1);
		}
		parseFile.readIniFile();
		// Every call re-reads the ini file and also stores the name in the static xmlName.
		xmlName = parseFile.getValue("server","xmlfilename");
		Debug.writeLogFile(null, "xmlFileName is" + xmlName);
		return xmlName;
	}

	/*
	 * 解析广播地址
	 */
	private void parseBroadcastAddr() {
		String line = null;
		int startIndex = 0;
		int endIndex = 0;
		try {
			Process process = Runtime.getRuntime().exec("ifconfig");
			BufferedReader is = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			while ((line = is.readLine()) != null) {
				Debug.writeLogFile(null,
						"Get is Is " + line.trim());
				if ((startIndex = line.indexOf("Bcast:")) != -1) {
					endIndex = line.indexOf(" ", startIndex);
					broadcastAddr = line.substring(startIndex
							+ "Bcast:".length(), endIndex);
					break;
				} else if ((startIndex = line.indexOf("广播:")) != -1) {
					endIndex = line.indexOf(" ", startIndex);
					broadcastAddr = line.substring(startIndex
							+ "广播:".length(), endIndex);
					Debug.writeLogFile(null, "Get broadcastAddr Is "+ broadcastAddr);
					break;
				}else if ((startIndex = line.indexOf("broadcast")) != -1) {
					broadcastAddr = line.substring(startIndex
							+ "broadcast".length() + 1, line.length());
					Debug.writeLogFile(null, "Get broadcastAddr Is "+ broadcastAddr);
					break;
				}
			}
			is.close();
		} catch (Exception e) {
			Debug.writeLogFile(null, e.toString());
		}
	}

	/*
	 * 设置局域网模式下的url
	 */
	public void setUrlForLan() {
		try {
			// incoming is created before any early return, so isLegalUrlForLan can always read it.
			// Without a reply it is a zero-filled buffer, which fails the marker check there.
			incoming = new DatagramPacket(new byte[bufferSize],bufferSize);
			parseBroadcastAddr();
			if (broadcastAddr == null) {
				Debug.writeLogFile(null, "Get BroadcastAddr is null.");
				return;
			}
			int i;
			SocketAddress sa = new InetSocketAddress(broadcastAddr, SERVER_PORT);
			outgoing = new DatagramPacket(sendData, sendData.length, sa);
			ds = new DatagramSocket(RECEIVE_PORT);
			ds.setBroadcast(true);
			ds.setSoTimeout(timeout);

			// Tries at most twice: a timeout sends again, and any received packet ends the loop.
			for (i = 0; i < 2; i++) {
				try {
					ds.send(outgoing);
					ds.receive(incoming);
				} catch (SocketTimeoutException e1) {
					Debug.writeLogFile(null, e1.toString());
					continue;
				}
				break;
			}
			ds.close();
		} catch (Exception e) {
			// ds is still null if the socket failed to bind; otherwise it is closed here so the
			// receive port is released.
			if (ds != null) {
				ds.close();
			}
			Debug.writeLogFile(null, e.toString());
		}
	}
	
	/*
	 * 判断局域网模式下的url是否合法
	 */
	public boolean isLegalUrlForLan() {
		byte[] response = null;
		int numBytes = incoming.getLength();
		response = new byte[numBytes];
		System.arraycopy(incoming.getData(), 0, response, 0, numBytes);
		if (null != response) {
			try {
				xmlUrl = new String(response,"ASCII");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			xmlUrl = xmlUrl.trim();
			if (xmlUrl.contains("046!") && xmlUrl.contains("!227") && xmlUrl.contains("http")) {
				int beginIndex = xmlUrl.indexOf("http");
				int lastIndex = xmlUrl.indexOf("!227");
				xmlUrl = xmlUrl.substring(beginIndex, lastIndex);
				Debug.writeLogFile(null, "Get Lan Server info is " + xmlUrl);
				return true;
			}
		}
		Debug.writeLogFile(null, "Get Lan Server Info Fail.");
		return false;
	}
}
