/*
 * Downloads a patch archive on its own thread over https, http or anonymous ftp, resuming an
 * interrupted http(s) transfer from a saved byte offset. It then records the patch in ini files,
 * unpacks it with tar, and either shows the finished dialog or runs the patch's jar. run drives
 * the sequence: verifyDownload settles startPos, connectNet opens the stream and sets
 * contentLength, and downLoadFile copies it into a partial file named with a trailing '!' and
 * renames it when complete. The static bSuspended flag lets the copy loop stop early, after which
 * doSuspendDownload saves the reached offset into patch.info for a later resume. Most failures
 * log, delete the xml info file and end the process.
 */
package download;

import com.sun.net.ssl.internal.ssl.Provider;

import gui.Main;
import gui.panels.DownloadPanel;

import info.FileOutput;
import info.LocalInfo;
import info.Protocal;
import info.XmlFileParse;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.security.Security;
import java.text.NumberFormat;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import sun.net.ftp.FtpClient;
import sun.net.www.protocol.ftp.FtpURLConnection;
import sun.net.www.protocol.http.HttpURLConnection;

import util.Debug;
import util.LangPacks;
import util.ToolKit;

/**
 *  used for to download patch
 */

public class DownloadPatch extends Thread {

	/**
	 * Directory from ToolKit under which the Patch folder, patch.info, AutoUpgrade and
	 * OnUpgrade.ini all live.
	 */
	private  String currentPath;
	
	/** parent is from class Main.parent is an initialize parameter **/
	private Main parent;

	/**
	 * currentPath/Patch; created by the constructor if missing, used as tar's extraction target,
	 * and deleted whole if the download fails with an IOException.
	 */
	private String patchDir;

	/**
	 * Final path of the downloaded archive; while the transfer is in progress the data is written
	 * to this path with '!' appended.
	 */
	private String destName;

	/** output is use to write file patch.info **/
	private DataOutputStream output;

	/**to show record to download position **/
	private File tempInfoFile;

	/** threadnumber **/
	private int threadID = 0;

	/**
	 * Offset reached in the archive, starting at startPos and grown by each chunk written;
	 * doSuspendDownload saves it as the resume point.
	 */
	private long downLoadedBytes;

	/**
	 * Byte count reported by the connection (for a ranged reply, the bytes remaining) or, for ftp,
	 * the length from the xml info; only used to size progress steps.
	 */
	private int contentLength;

	/**
	 * Byte offset to resume from; loaded from thread 0's saved start position, then reset to 0
	 * when the partial file doesn't match, for ftp, or when the server doesn't answer with a
	 * partial response.
	 */
	private long startPos;

	private URL url;

	
	private HttpURLConnection connectForHttp;

	private URLConnection connectForHttps;

	private FtpURLConnection connectForFtp;
	
	private InputStream inputStream;
	
	private LocalInfo localInfo;	
	
	
	/**
	 * Upper bound for accepted http status codes: anything below it, such as 200 or 206, counts as
	 * success.
	 */
	public static final int HTTP_RESPONSE_GOOD = 207;

	/**
	 * Chunk size for each read and write of the download loop, and the unit used to derive
	 * progress steps.
	 */
	private static final int ONCE_READBYTES = 1024;

	/**
	 * Checked before each chunk is written; when true the loop returns with its streams still
	 * open, and run then saves the position and exits.
	 */
	public static volatile boolean bSuspended = false;

	private BufferedInputStream input;

	private FileOutput patchOutput;

	private FtpClient fc;

	
	/**
	 *  public constructor of class DownloadPatch
	 *  @param owner is the root frame
	 */
		
	public DownloadPatch(Main owner) {
		
		parent = owner;

		currentPath = ToolKit.getInstance().getCurrentPath();
		
		/** patchDir = current path + File.separator+"Patch";**/
		patchDir = currentPath.concat(File.separator).concat("Patch");

		File patchDirFile = new File(patchDir);

		// mkdir creates only the last level, so currentPath must already exist for the folder to
		// be made.
		if (!patchDirFile.exists()) {
			patchDirFile.mkdir();
		}
		/** destName = patchDir + File.separator + XmlFileParse.getPatchName();**/
		destName = patchDir.concat(File.separator) + XmlFileParse.getPatchName();
		
		/** tempInfoFile= current path + File.separator + "patch.info"**/
		tempInfoFile = new File(currentPath.concat(File.separator).concat("patch.info"));
		
		// Read from parent.data here, so that data must be ready before construction;
		// verifyDownload may still reset it.
		startPos = parent.data.getStartPosition(0);
	
	}	

	
	/**
	 *  override the parent class run methods
	 *
	 */
	public void run() {
		
		// Runs before connectNet because the Range header sent there is built from startPos.
		verifyDownload();
		
		if (connectNet()) {
			
			
			downLoadFile();
			
			//Exit button clicked while downloading
			if (bSuspended) {
				// A suspended download leaves the partial file and patch.info in place and ends
				// the process here, before any ini file is written or anything is extracted.
				Debug.writeLogFile(null, "Mouse Click ExitButton When Downloading,exit.");
				doSuspendDownload();
				System.exit(0);
			}
			
			// In interactive mode without a resource type, the quit button is disabled for the
			// remaining steps.
			if(!LocalInfo.isAutoUpgrade)
			  if(LocalInfo.resType == null)
				 DownloadPanel.getQuitButton().setEnabled(false);						
		
			// Auto upgrades and resource patches write the AutoUpgrade flag file; interactive
			// upgrades write OnUpgrade.ini instead; both also append to update.ini if it exists.
			if ((LocalInfo.isAutoUpgrade) || (LocalInfo.resType != null)) {				
				writeAutoUpgradeFlag();
				Debug.writeLogFile(null, "in Upgrade DownloadPatch LocalInfo isAutoUpgrade=" + LocalInfo.isAutoUpgrade);					
				Debug.writeLogFile(null, "in Upgrade DownloadPatch LocalInfo resType=" + LocalInfo.resType);
			}else {				
				writeOnUpgradeIni();
			}
			
			ToolKit.getInstance().delXmlInfoFile();
			
			// A failed extraction exits with status 0, showing a warning only in interactive mode.
			if (!extractPatch()) {
				Debug.writeLogFile(null, "Extract Patch fail,exit.");
				if(!LocalInfo.isAutoUpgrade)
					ToolKit.showWarningMessage(parent, LangPacks.getString("szWarningUnknow"));
				System.exit(0);
			}
			// Without a resource type the user sees the finished dialog; otherwise the window is
			// hidden and patch.jar's entry point is run in this process.
			if(LocalInfo.resType == null) {
				parent.showFinishedDialog();
			}
			else {
				parent.setVisible(false);
				executePatchRes();
			}
		} else {
			// connectNet returns false only when the protocol matches none of the three or an http
			// reply has status 207 or more; exceptions exit inside connectNet itself.
			ToolKit.getInstance().delXmlInfoFile();
			if(!LocalInfo.isAutoUpgrade) {
				ToolKit.showWarningMessage(parent, LangPacks.getString("szMsgDownLoadError"));
			}
			
			Debug.writeLogFile(null, "network connect error,exit.");
			System.exit(0);
		}
	}
	
	
	
	/**
	 * write AutoUpgrade file 
	 * PS: create Filename -filename, Filesize -filesize  for AutoUpgrade 
	 * also append them into update.ini file. 
	 */
	private void writeAutoUpgradeFlag() {

		String patchName = XmlFileParse.getPatchName();
		
		String patchDir = patchName;
		
		int index = 0;
		
		// Drops the extension to get the unpacked folder name, e.g. 'p1.tar.gz' gives 'p1'; other
		// names are used unchanged.
		if ((index = patchName.lastIndexOf(".tar.gz")) != -1)
			patchDir = patchName.substring(0, index);
	
		File file = new File(currentPath.concat(File.separator).concat("AutoUpgrade"));
		
		try{
			FileWriter fw = new FileWriter(file);
			LocalInfo info = new LocalInfo();
			info.setInstallInfo();
						
			// The file starts with a line 'auto' followed by a [Patch] section holding the folder
			// name and the size from the xml info.
			fw.write("auto");
			fw.write(System.getProperty("line.separator"));
			fw.write("[Patch]");
			fw.write(System.getProperty("line.separator"));
			fw.write("filename=" + patchDir);
			fw.write(System.getProperty("line.separator"));
			fw.write("filesize=" + XmlFileParse.getFileLength());
			
			// The unit and znoe lines are added only when the install info holds a value other
			// than "0".
			if (!"0".equals(info.getCurrentUnit())) {
				fw.write(System.getProperty("line.separator"));
				fw.write("unit=" + info.getCurrentUnit());
			}
			
			if (!"0".equals(info.getCurrentZnoe())) {
				fw.write(System.getProperty("line.separator"));
				fw.write("znoe=" + info.getCurrentZnoe());
			}
			
			fw.flush();

			fw.close();
			Debug.writeLogFile(null,"Write AutoUpgrade,Filename=".concat(patchDir).concat(" filesize=")
					.concat(NumberFormat.getNumberInstance().format(XmlFileParse.getFileLength())));
	
		
			String patch = ToolKit.getInstance().getCurrentPath().concat(File.separator).concat("update.ini");		
			Debug.writeLogFile(null, "Get in DownloadPatch writeAutoUpgrade filePatch Is " + patch);
			File filepatch = new File(patch);
			
	
			// update.ini is only appended to, never created; its section carries filename and
			// filesize only.
			if (filepatch.exists()) {
				
				FileWriter fwpatch = new FileWriter(filepatch, true);
				fwpatch.write("[Patch]");
				fwpatch.write(System.getProperty("line.separator"));
				fwpatch.write("filename=" + patchDir);
				fwpatch.write(System.getProperty("line.separator"));
				fwpatch.write("filesize=" + XmlFileParse.getFileLength());			
				fwpatch.flush();			
				fwpatch.close();
				Debug.writeLogFile(null, "Append Write update.ini,Filename=".concat(patchDir).concat(" filesize=")
						.concat(NumberFormat.getNumberInstance().format(XmlFileParse.getFileLength())));
			}
			
			fw.flush();

			fw.close();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *  verify the file Patch/"destName"!
	 *  	if notexist,startPos = 0; 
	 *  			 exist,startPos = start from.
	 */
	private void verifyDownload() {
		//resume only when the partial file matches the saved position
		if (startPos!= 0) {
			
			// The partial file must be exactly startPos bytes long: e.g. a saved 40960 and a
			// 40960-byte file resume at 40960, while any other length deletes the file and
			// restarts at 0.
			File destFile = new File(destName+"!");			
			if (destFile.exists()) {
				if(startPos!= destFile.length()) {
					startPos = 0;
					destFile.delete();
				}				
			} else {
				startPos = 0;
			}		
		} 
		//ftp downloads always start over
		if (Protocal.getProtocalType().equals("ftp")) {
			// Ftp transfers never send an offset, so any partial file is discarded.
			startPos = 0;
			new File(destName + "!").delete();
		}
	}

	/**
	 * method that used for extract the patch from the fold [Patch/"patch".tar.gz]
	 * @return false when tar fails or cannot be started
	 */
	private boolean extractPatch() {

		String patchName = XmlFileParse.getPatchName();

		// Names not ending in .tar.gz are left as they are and count as success.
		if (patchName.lastIndexOf(".tar.gz") != -1) {
			
			String archive = currentPath.concat(File.separator).concat("Patch")
					.concat(File.separator).concat(patchName);
			String cmd = "tar -zxvf ".concat(archive).concat(" -C ").concat(patchDir);
			// cmd is only logged; the process below is started from separate arguments.
			Debug.writeLogFile(null, "cmd=====" + cmd);

			try {
				// pass arguments separately so the patch name cannot add tar options
				// tar's listing goes to no pipe, which it could fill and then wait on
				Process process = new ProcessBuilder("tar", "-zxvf", archive, "-C", patchDir).redirectErrorStream(true)
						.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
				// Blocks until tar ends; a nonzero exit status reports failure, as does an
				// exception while starting or waiting.
				return process.waitFor() == 0;
			} catch (Exception e) {
				Debug.writeLogFile(null, e.toString());
				return false;
			}
		}
		return true;
	}

	/**
	 *  write OnUpgrade.ini
	 */
	public void writeOnUpgradeIni() {

		String patchName = XmlFileParse.getPatchName();
		String patchDir = patchName;

		int index = 0;

		// Same extension stripping as writeAutoUpgradeFlag, giving the folder name recorded in the
		// ini files.
		if ( (index = patchName.lastIndexOf(".tar.gz")) != -1) 
			patchDir = patchName.substring(0, index);
		
		try {
			File file = new File(currentPath.concat(File.separator).concat("OnUpgrade.ini"));
			FileWriter fw = new FileWriter(file);
			LocalInfo info = new LocalInfo();
			info.setInstallInfo();

			fw.write("[Patch]");
			fw.write(System.getProperty("line.separator"));
			fw.write("filename=" + patchDir);
			fw.write(System.getProperty("line.separator"));
			fw.write("filesize=" + XmlFileParse.getFileLength());
			
			if (!"0".equals(info.getCurrentUnit())) {
				fw.write(System.getProperty("line.separator"));
				fw.write("unit=" + info.getCurrentUnit());
			}
			
			if (!"0".equals(info.getCurrentZnoe())) {
				fw.write(System.getProperty("line.separator"));
				fw.write("znoe=" + info.getCurrentZnoe());
			}
			
			fw.flush();

			fw.close();
			Debug.writeLogFile(null, "Write OnUpgrade.ini,Filename=".concat(patchDir).concat(" filesize=")
					.concat(NumberFormat.getNumberInstance().format(XmlFileParse.getFileLength())));
			
			String patch = ToolKit.getInstance().getCurrentPath().concat(File.separator).concat("update.ini");
			
			Debug.writeLogFile(null, "Get in DownloadPatch writeOnUpgradeIni filePatch Is " + patch);
			File filepatch = new File(patch);

			if (filepatch.exists()) {

				FileWriter fwpatch = new FileWriter(filepatch, true);
				fwpatch.write("[Patch]");
				fwpatch.write(System.getProperty("line.separator"));
				fwpatch.write("filename=".concat(patchDir));
				fwpatch.write(System.getProperty("line.separator"));
				fwpatch.write("filesize=".concat(XmlFileParse.getFileLength() + ""));		
				fwpatch.flush();			
				fwpatch.close();
				Debug.writeLogFile(null, "Append Write update.ini,Filename=".concat(patchDir).concat(" filesize=")
						.concat(NumberFormat.getNumberInstance().format(XmlFileParse.getFileLength())));
			}
		}	
		
		catch (IOException e) {
			
			// On a write failure the xml info file is deleted, and run still carries on to
			// extraction.
			ToolKit.getInstance().delXmlInfoFile();
			Debug.writeLogFile(null, e.toString());
			e.printStackTrace();
		}	
	}
	

	/**
	 * connect the net with all kind of protocols: https,http,ftp.
	 * @return true, connect good ,false bad
	 */
	public boolean connectNet() {

		// Each matching protocol branch either returns true with inputStream and contentLength
		// set, or exits the process with -1 on an exception.
		if (Protocal.getProtocalType().equals("https")) {
			
			try{
			    // Registers the SSL protocol handler package and provider before the https URL is
			    // opened.
			    System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
			    Security.addProvider(new Provider());
			    url = new URL(XmlFileParse.getPatchUrl().concat("/").concat(XmlFileParse.getPatchName()));
	            connectForHttps = url.openConnection();	
	            // Asks for the bytes from startPos onward, e.g. 'bytes=40960-'.
	            connectForHttps.setRequestProperty("RANGE", "bytes=".concat(startPos + "-"));
	            // a server that ignores the range sends the whole patch: write it from the start
	            if (((java.net.HttpURLConnection) connectForHttps).getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
	            	startPos = 0;
	            contentLength = connectForHttps.getContentLength();	
	            inputStream = connectForHttps.getInputStream();
	            return true;
			}catch(Exception e) {
				ToolKit.getInstance().delXmlInfoFile();
				Debug.writeLogFile(null, e.toString());
				e.printStackTrace();
                System.exit(-1);
			}
		}
		
		if (Protocal.getProtocalType().equals("http")) {			
			try {

				url = new URL(XmlFileParse.getPatchUrl() + "/" + XmlFileParse.getPatchName());		
				connectForHttp = (HttpURLConnection) url.openConnection();
				connectForHttp.setRequestProperty("User-Agent", "Upgrade");			
				connectForHttp.setRequestProperty("GET", "HTTP/1.1");		
				connectForHttp.setRequestProperty("Accept", "*/*");					
				connectForHttp.setRequestProperty("RANGE", "bytes=".concat(startPos + "-"));
				connectForHttp.connect();
					
					// A status of 207 or more falls through to the ftp test and then to returning
					// false.
					if (connectForHttp.getResponseCode() < HTTP_RESPONSE_GOOD) {
						
						// a server that ignores the range sends the whole patch: write it from the start
						if (connectForHttp.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
							startPos = 0;
						
						contentLength = connectForHttp.getContentLength();
						
						inputStream = connectForHttp.getInputStream();
						
						return true;
						  
					}
			} catch (Exception e) {
				ToolKit.getInstance().delXmlInfoFile();
				Debug.writeLogFile(null, e.toString());
				e.printStackTrace();
				System.exit(-1);
			}
		}
		
		if(Protocal.getProtocalType().equals("ftp")){			
			try {
				
				// Logs in anonymously, switches to the remote directory from Protocal and streams
				// the file in binary mode; contentLength comes from the xml info because no size
				// is read from the server.
				FTPClient fc = new FTPClient();				
				fc.connect(Protocal.getHostNameForFtp());				
				fc.login("anonymous",null);
				fc.changeWorkingDirectory(Protocal.getRFileDirForFtp());		
				fc.setFileType(FTP.BINARY_FILE_TYPE);
				contentLength = (int)XmlFileParse.getFileLength();		
				inputStream = fc.retrieveFileStream(XmlFileParse.getPatchName());			
				return true;					
			
			} catch (Exception e) {
				ToolKit.getInstance().delXmlInfoFile();
				Debug.writeLogFile(null, e.toString());
				e.printStackTrace();
				System.exit(-1);
			}
		}
		
		Debug.writeLogFile(null, "Connect Network fail when download Patch.");

		return false;
	}

	/**
	 *  method to download the patch file
	 */
	public void downLoadFile() {
		
		Debug.writeLogFile(null,"Start Download Patch ".concat(destName));		
		
		byte[] buffer = new byte[ONCE_READBYTES];
		
		// Progress counting starts from the resume offset.
		downLoadedBytes = startPos;
		System.out.println("startPos="+startPos);
		
		// Chunks per one-percent progress step, e.g. a contentLength of 10,240,000 gives 10000
		// chunks / 100 = 100; below 102,400 bytes, or for an unknown length of -1, step is 0 and
		// only the final 100% is shown.
		int step = contentLength/ONCE_READBYTES/100;
		
		int bytesRead = 0,flag = 0;
		
		try {
			// Writes go to the partial file named with '!', with startPos passed as the offset of
			// the incoming data.
			patchOutput = new FileOutput(destName+"!" ,startPos);
			input = new BufferedInputStream(inputStream);	
			// A read returning 0 or -1 ends the loop; a short final chunk is written with its
			// actual length.
			while ((bytesRead = input.read(buffer, 0, ONCE_READBYTES)) > 0) {
			
			// Returning here skips closing and renaming, so doSuspendDownload can close the
			// streams and record downLoadedBytes.
			if (bSuspended)
			    return;
			    patchOutput.write(buffer, 0, bytesRead);
			    downLoadedBytes += bytesRead;
			if (!LocalInfo.isAutoUpgrade){
				flag++;
				if (step!= 0&&flag % step == 0){
					DownloadPanel.setDownloadProStep();
				}
			}
		}
		    patchOutput.close();
		    inputStream.close();
		    input.close();
		    // Only a complete transfer is renamed to destName, which extractPatch then opens.
		    ToolKit.renameFile(destName+"!" ,destName);	    
		    	    
		} catch (IOException ioe) {
			Debug.writeLogFile(null, ioe.toString());
			// An IOException removes the whole Patch folder and patch.info, so the next run starts
			// from zero.
			ToolKit.delTree(new File(patchDir));
			ToolKit.delTree(tempInfoFile);
			ToolKit.getInstance().delXmlInfoFile();
			ioe.printStackTrace();
			System.exit(0);
		}
		// patch.info is no longer needed once the archive is whole.
		tempInfoFile.delete();	
		if(!LocalInfo.isAutoUpgrade)
		DownloadPanel.getProBar().setValue(100);
		Debug.writeLogFile(null, "Patch Download Finished.");
	}
	
	/**
	 *  private method to write the start position in temp file
	 *  
	 */
	private void writePosition() throws IOException {
		// Overwrites patch.info with each thread's start and end positions from parent.data, as
		// two longs per thread.
		output = new DataOutputStream(new FileOutputStream(tempInfoFile));
		for (int i = 0; i < parent.data.getThreadNumber(); i++) {
			output.writeLong(parent.data.getStartPosition(i));
			output.writeLong(parent.data.getEndPosition(i));
		}
		output.close();
	}

	
	/**
	 *  public methods to suspend a downloading, put the breakpoint in temp file
	 *  
	 */
	public void doSuspendDownload() {
		
		try {
			// Closes the streams the download loop left open when it returned on bSuspended.
			inputStream.close();
			patchOutput.close();		
			input.close();
			// threadID is always 0, matching the thread 0 position the constructor reads.
			parent.data.setStartPosition(threadID, downLoadedBytes);
			writePosition();	
			ToolKit.getInstance().delXmlInfoFile();
		} catch (Exception e) {
			
			ToolKit.getInstance().delXmlInfoFile();
			Debug.writeLogFile(null, e.toString());
			
			e.printStackTrace();
		}
	}
	
	
	/**
	 *  method to execute Patch/patch.jar
	 */
	private void executePatchRes() {

		// URL of currentPath/Patch/patch.jar, the jar that extractPatch unpacks.
		String clName = "file:".concat(currentPath).concat(File.separator)
				.concat("Patch").concat("/patch.jar");
		
		Debug.writeLogFile(null, "prepare execute patch.jar...");
		
		try {
			URLClassLoader cl = new URLClassLoader(new URL[] { new URL(clName) });
			Class cls = cl.loadClass("upgrade.Main");
			Method method = cls.getMethod("main", String[].class);
			// main is static, so the class object passed as receiver is ignored; the single
			// argument is "res".
			method.invoke(cls, new Object[] { new String[] {"res"} });
		} catch(Exception ex) {
			// Any failure to load or run the entry point exits the process with status 0.
			Debug.writeLogFile(null, ex.toString());
			if(!LocalInfo.isAutoUpgrade)
				ToolKit.showWarningMessage(parent, LangPacks.getString("szWarningUnknow"));
			System.exit(0);
		}
	}
}
