/*
 * Fetches the update description XML, reads it, and finds the patch entry that matches the
 * installed version. connectNet opens an HTTPS, HTTP or local-file source and keeps its input
 * stream. downLoadUrlFile copies that stream to the file named by XmlUrl.getxmlfilename, and
 * parseUrlFile parses that file and narrows it in list to the entries for this platform, language
 * and info kind. hasSuitablePatch stores the entry whose version matches, and parsePatchInfo
 * copies its name, length and URL into static fields before PatchesComparison checks them against
 * update.ini. Each step reads state the previous one set, so the calls must run in this order, and
 * several failures end the process.
 */
package info;

import com.sun.net.ssl.internal.ssl.Provider;

import download.DownloadPatch;

import gui.panels.OSReleaseChecker;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.Security;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import sun.net.www.protocol.http.HttpURLConnection;

import util.Debug;
import util.LangPacks;
import util.ParseIniFile;
import util.ToolKit;

public class XmlFileParse {
	private String url;
	
	/**
	 * Static, so other classes can read the patch URL, length and name that parsePatchInfo sets
	 * through the static getters, without holding this instance.
	 */
	private static String patchUrl;
	
	private static long fileLength;
	
	private static String patchName;
	
	/**
	 * The patch entry whose version matched in hasSuitablePatch; it stays null until there is a
	 * match.
	 */
	private Element element;
	
	/**
	 * The entries that parseUrlFile selects; hasSuitablePatch iterates them, so parseUrlFile must
	 * run first.
	 */
	private NodeList list;
	
	public HttpURLConnection connect;

	public URLConnection connectForHttps;

	/**
	 * Only the two network branches of connectNet set this stream, and downLoadUrlFile copies from
	 * it.
	 */
	private InputStream inputStream;
	
	public XmlFileParse() {
	}
	
	/*
	 * 下载升级信息的XML文件
	 * Download XML patches' info file 
	 */
	public void downLoadUrlFile(){
		try {
			// The copy goes to the same path that parseUrlFile later parses, because both build it
			// from the current path and getxmlfilename.
			BufferedInputStream src = new BufferedInputStream(inputStream);
			Debug.writeLogFile(null, "src:"+src);
			FileOutputStream dest = new FileOutputStream(	
					new File(ToolKit.getInstance().getCurrentPath()
							.concat(File.separator).concat(XmlUrl.getxmlfilename())));
			Debug.writeLogFile(null, "dest:"+dest);
			ToolKit.getInstance().copy(src,dest);	
		} catch (Exception e) {
			Debug.writeLogFile(null, e.toString());
			Debug.writeLogFile(null, "downLoad yozoupdateinfo.xml fail.");
			e.printStackTrace();
			// Any failure to open or copy ends the process with exit status 0.
			System.exit(0);
		}	
	}
	
	/*
	 * 分析XML文件，获取升级信息
	 * Analyzing the XML file,and get the Patches' info
	 */
	public void parseUrlFile() {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The file comes from the network; do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(ToolKit.getInstance().getCurrentPath()
						.concat(File.separator).concat(XmlUrl.getxmlfilename()));
			// Both branches walk platform, then linux, then a distribution element, then language,
			// then the current language tag, then patchinfo (or resinfo when LocalInfo.resType is
			// set). Only the distribution tag differs, and the OS version string decides which one
			// is used.
			if(OSReleaseChecker.OSversion().contains("UOS")) {
				list = 
					getChildNodes(
						getChildNodes(
							getChildNodes(
								getChildNodes(
									getChildNodes(
										doc.getDocumentElement().getElementsByTagName("platform"), "linux"), "uos"),
								"language"), DefaultFont.orignLang), LocalInfo.resType == null ? "patchinfo" : "resinfo");	
			}else {
				list = 
					getChildNodes(
						getChildNodes(
							getChildNodes(
								getChildNodes(
									getChildNodes(
										doc.getDocumentElement().getElementsByTagName("platform"), "linux"), "kylin"),
								"language"), DefaultFont.orignLang), LocalInfo.resType == null ? "patchinfo" : "resinfo");
			}
		} catch (Exception e) {
			// The user sees the warning only outside auto-upgrade mode. The downloaded XML is
			// deleted before the process exits.
			if(!LocalInfo.isAutoUpgrade)
				ToolKit.showWarningMessage(LangPacks.getString("szMsgDownLoadError"));
			Debug.writeLogFile(null, "parse "+url+" error.");				
			Debug.writeLogFile(null, e.toString());
			ToolKit.getInstance().delXmlInfoFile();
			e.printStackTrace();
			System.exit(0);
		}
		// Only the plain HTTP branch of connectNet sets connect; the HTTPS connection is not
		// closed here.
		if (connect != null) {
			connect.disconnect();
		}
	}
	
	/**
	 * Only the first element of list is searched, because the loop breaks after one pass. An empty
	 * list returns null, so the next call in parseUrlFile's chain throws and ends in its catch
	 * block.
	 */
	private NodeList getChildNodes(NodeList list,String key) {
		Element element = null;
		NodeList nodeList = null;
		for (int i = 0; i < list.getLength(); i++) {
			element = (Element) list.item(i);
			nodeList = element.getElementsByTagName(key);
			break;
		}
		return nodeList;
	}
	
	private String getValue(Element element) {
		// A missing element, such as patchurl, gives null
		if (element == null)
			return null;
		// The value is the first child, which must be a text node.
		Text t = (Text) element.getFirstChild();
		return t.getNodeValue();
	}
	
	/*
	 * 判断当前的url是否有效
	 * Whether the url can connect
	 */
	public boolean connectNet(String url) {
		// The scheme is matched case-insensitively anywhere in the string. A string with neither
		// HTTPS: nor HTTP: is treated as a local file path.
		if (url.toUpperCase().contains("HTTPS:")) {
			try {
				// Registers the JSSE handler package and provider before opening the URL. The
				// request is made by getInputStream, so a connection failure returns false and
				// leaves url unset.
				System.setProperty("java.protocol.handler.pkgs",
						"com.sun.net.ssl.internal.www.protocol");
				Security.addProvider(new Provider());
				URL u = new URL(url);
				Debug.writeLogFile(null, "u:" + u);
				connectForHttps = u.openConnection();
				this.url = url;
				inputStream   =   connectForHttps.getInputStream();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else if (url.toUpperCase().contains("HTTP:")) {
			try {
				URL u = new URL(url);
				connect = (HttpURLConnection) u.openConnection();
				connect.setRequestProperty("GET", "HTTP/1.1");
				connect.setRequestProperty("Accept", "*/*");
				connect.connect();
				int response = connect.getResponseCode();
				// A response code at or above DownloadPatch.HTTP_RESPONSE_GOOD counts as failure
				// and leaves url and inputStream unchanged.
				if (response >= DownloadPatch.HTTP_RESPONSE_GOOD){
					return false;
				}
				this.url = url;
				inputStream   =   connect.getInputStream();
				return true;
			} catch (IOException e) {
				return false;
			}
		} else {
			File file = new File(url);
			// A local path is accepted only if the file exists and is non-empty; no stream is
			// opened for it.
			if (file.exists() && file.length() > 0) {
				this.url = url;
				return true;
			}
		}
		return false;
	}
	
	
	/*
	 * 检测当前的YOZO版本是否可以升级.如果可以,返回true;否则返回false
	 * Detecting the YOZO version can be upgraded. If you can, return true; 
	 * otherwise return false
	 */
	public boolean hasSuitablePatch() {
		NodeList myList = null;
		String versionNum = "";
		LocalInfo l = new LocalInfo();
		l.setInstallInfo();
		String currentVersion = l.getCurrentVersion();
		// When a resource type is set, it is appended to the local version. For example, version
		// "1.0" with type "r" must match a version entry "1.0r".
		if (LocalInfo.resType != null) {
			currentVersion = currentVersion.concat(LocalInfo.resType);
		}
		Debug.writeLogFile(null, "Current YOZO Version is " + currentVersion);
		// Returns at the first entry that has any version child equal to the local version, so
		// with duplicates the earliest entry wins.
		for (int i = 0; i < list.getLength(); i++) {
			element = (Element) list.item(i);
			myList = element.getElementsByTagName("version");
			for (int j = 0; j < myList.getLength(); j++) {
				versionNum = getValue((Element) myList.item(j));
				Debug.writeLogFile(null, "versionNum====="+ versionNum);
				if (versionNum.equals(currentVersion)) {
					setElement(element);
					return true;
				}
			}
		}
		return false;
	}
	
	/*
	 * Get patches' info
	 */
	public void parsePatchInfo(Element element){
		NodeList myList = null;
		myList = element.getElementsByTagName("name");
		// Each field comes from the first matching child. The length text must be a decimal long,
		// or parseLong throws NumberFormatException to the caller.
		setPatchName(getValue((Element) myList.item(0)));
		myList = element.getElementsByTagName("length");
		setFileLength(Long.parseLong(getValue((Element) myList.item(0))));
		myList = element.getElementsByTagName("patchurl");
		setPatchUrl(getValue((Element) myList.item(0)));
		//比对补丁包版本
		PatchesComparison();
	}

	/*
	 * 比较update.ini文件中记录的补丁包和xml中经查询到的补丁包进行比对
	 */
	public void PatchesComparison() {
		String patchName = getPatchName();
		String patchDir = null;
		int index;
		// Strips the .tar.gz suffix, so "p1.tar.gz" gives "p1". A name without the suffix leaves
		// patchDir null, and then it never equals the ini filename.
		if((index = patchName.lastIndexOf(".tar.gz")) != -1){
			patchDir = patchName.substring(0, index);
			Debug.writeLogFile(null, "in XmlFileParse PatchesComparison patchDir="+patchDir);
		}
		long patchsize = getFileLength();
		Debug.writeLogFile(null, "in XmlFileParse PatchesComparison patchsize="+patchsize);
		String patch = ToolKit.getInstance().getCurrentPath()
		.concat(File.separator).concat("update.ini"); 
		Debug.writeLogFile(null,"Get in XmlFileParse PatchesComparison patch Is "+ patch);
		File filepatch = new File(patch);
		if(filepatch.exists()){
			try{
				BufferedReader bufferedReader = new BufferedReader(new FileReader(filepatch));
				String line = null;
				// Each line containing "Patch" re-parses update.ini. If both filename and filesize
				// in its Patch section equal the XML entry, the patch counts as already applied
				// and the process exits.
				while( ( line = bufferedReader.readLine() ) != null ) {
					if(line.contains("Patch")){
						ParseIniFile parseupdate = new ParseIniFile(patch,"1");
						parseupdate.readIniFile();
						String filename = parseupdate.getValue("Patch","filename").trim();
						Debug.writeLogFile(null, "in XmlFileParse update.ini filename="+filename);
						long filesize = Long.parseLong(parseupdate.getValue("Patch","filesize").trim());
						Debug.writeLogFile(null, "in XmlFileParse update.ini filesize="+filesize);
						if(filename.equals(patchDir) && (filesize == patchsize)){
							Debug.writeLogFile(null,"The Upgrade has been Completed. There is no Need to Upgrade again..........");
							System.exit(0);
						}
					}
					
				}
				// Reached only when no match has ended the process. An IOException is printed and
				// otherwise ignored.
				bufferedReader.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	private void setElement(Element e){
		this.element = e;
	}
	
	public Element getElement(){
		return this.element;
	}
	
	private void setPatchUrl(String url){
		patchUrl = url;
	}
	
	public static String getPatchUrl(){
		return patchUrl;
	}
	
	private void setPatchName(String name){
		patchName = name;
	}
	
	public static String getPatchName(){
		return patchName;
	}
	
	private void setFileLength(long length){
		fileLength = length;
	}
	
	public static long getFileLength(){
		return fileLength;
	}
}
