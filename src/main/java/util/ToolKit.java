/*
 * Holds shared helpers for a Swing program: warning dialogs, detecting the OS, file renaming and
 * deletion, stream copying and a date check. One eagerly built instance works out the program's
 * directory once, when the class loads, and getCurrentPath and delXmlInfoFile rely on that value.
 */
package util;

import gui.Main;

import info.XmlUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Calendar;

import javax.swing.JOptionPane;

public class ToolKit
{
	/**
	 * Because this is built during class initialisation, the path lookup in the constructor runs
	 * exactly once, before getInstance can return.
	 */
	private final static ToolKit instance = new ToolKit();
	public final static int OS_WINDOWS = 0;
	public final static int OS_LINUX = 1;
	public final static int OS_MAC = 2;
	public final static int OS_OTHER = 3;
	private String currentPath;

	private ToolKit()
	{
		setCurrentPath();
	}

	public static void showWarningMessage(String message){
		JOptionPane.showMessageDialog(null, 
				message,
				LangPacks.getString("szWarn"),
				JOptionPane.WARNING_MESSAGE);
	}
	public static void showWarningMessage(Main parent,String message){
		JOptionPane.showMessageDialog(parent, 
				message,
				LangPacks.getString("szWarn"),
				JOptionPane.WARNING_MESSAGE);
	}
	/**
	 * Turns this class's own resource URL into the directory that holds the jar or the bin folder;
	 * for example, a URL ending ":/opt/app/Upgrade.jar!/util/ToolKit.class" becomes
	 * "/opt/app/Upgrade.jar!/…", is cut to "/opt/app/", then loses its trailing slash.
	 */
	private void setCurrentPath()
	{
		String className = getClass().getName();

		int pos = className.lastIndexOf('.');
		className = className.substring(pos + 1) + ".class";

		String path = getClass().getResource(className).toString();
		// Keeps the text from the last colon onward; the substring(1, …) calls below drop that
		// colon.
		path = path.substring(path.lastIndexOf(":"));

		// A "!" marks a class loaded from inside a jar, so the jar name is the cut point;
		// otherwise the compiled class path under bin is used.
		if (path.indexOf("!") != -1)
			path = path.substring(1, path.lastIndexOf("Upgrade.jar"));
		else
			path = path.substring(1, path.lastIndexOf("bin/util/ToolKit.class"));

		try
		{
			// Undoes URL escaping such as %20 so the path matches the real file system.
			path = URLDecoder.decode(path, "UTF-8");
		}
		catch (Exception e)
		{
			System.exit(-1);
		}

		int index = path.lastIndexOf('/');
		if (index != -1)
			currentPath = path.substring(0, index);
	}
	public String getCurrentPath()
	{
		return currentPath;
	}

	public int getOs()
	{
		// Matching is case-insensitive and tried in this order, so the first matching name wins.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("windows") != -1)
			return OS_WINDOWS;
		else if (os.indexOf("linux") != -1)
			return OS_LINUX;
		else if (os.indexOf("mac") != -1)
			return OS_MAC;
		else
			return OS_OTHER;
	}

	public static boolean renameFile(String srcName,String dstName){
		File srcFile = new File(srcName);
		if (srcFile.exists()){
			return srcFile.renameTo(new File(dstName));
		}
		return false;
	}
	public static void delTree(File f)
	{
		if (f.isDirectory())
		{
			File[] files = f.listFiles();
			// Children are removed before their directory because File.delete cannot remove a
			// non-empty directory.
			for (int i = 0; i < files.length; ++i)
				delTree(files[i]);
		}
		f.delete();
	}
	public void delXmlInfoFile(){
		File xmlInfoFile = new File(getCurrentPath().concat(File.separator).concat(XmlUrl.getxmlfilename()));
		if (xmlInfoFile.exists()){
			xmlInfoFile.delete();
		}
	}
	/**
	 * Reads until read returns -1, then closes both streams, so callers must not reuse them.
	 */
	public void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[1024];
		while (true)
		{
			int l = in.read(buffer);
			if (l < 0)
				break;

			out.write(buffer, 0, l);
		}

		in.close();
		out.close();

	}

	// Returns true once the date recorded in the relet file has been reached
	public boolean isDateMaturity(){
		File file = new File("/usr/share/EIOffice/relet");
		BufferedReader br;
		String date = null;
		if (!file.exists()){
			return false;
		}
		else{
			try {
				br = new BufferedReader(new FileReader(file));
				String str;
				while ((str = br.readLine())!= null){
					int index = str.indexOf("date=");
					if (index > 0){
						date = str.substring(index + "date=".length());
						break;
					}
				}
				int nowYear = Calendar.getInstance().get(Calendar.YEAR);
				int nowMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
				int nowDate = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				if (date == null){
					return false;
				}
				// The value is read as year-month-day and counts as reached once today is on or
				// after that day; any parse or read error is printed and treated as not reached.
				String[] logDate = date.split("-");
				if (nowYear > Integer.parseInt(logDate[0])){ // 超过一年
					return true;
				}else if((nowYear == Integer.parseInt(logDate[0])) &&
						(nowMonth > Integer.parseInt(logDate[1]))){ // 年份和年份相等， 超过一个月
					return true;
				}else if ((nowYear == Integer.parseInt(logDate[0])) &&
						(nowMonth == Integer.parseInt(logDate[1])) && 
						(nowDate >= Integer.parseInt(logDate[2]))){
					return true;
				}else {
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
	}
	public static ToolKit getInstance()
	{
		return instance;
	}
}
