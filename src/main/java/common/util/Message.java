/*
 * Reports an install to the update server as one GET request and only logs the outcome. It reads
 * version_code, unit and znoe from the [property] section of Config/InstallInfo.ini under
 * installPath. It URL-encodes them after the type and appends them as a query to the URL that
 * XmlUrl.setUrlForInternetwork leaves in xmlUrl. Any exception, including a missing key, ends in a
 * single log line.
 */
package common.util;

import info.XmlUrl;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import util.Debug;
import util.ParseIniFile;

/**
 * 向升级服务器报告安装
 */
public class Message {

	/**
	 * Sends type, version_code, unit and znoe of installPath/Config/InstallInfo.ini to update.ini's
	 * xmlfileurl. It only logs a failure.
	 */
	public static void send(String installPath, int type) {
		try {
			ParseIniFile info = new ParseIniFile(installPath.concat(File.separator).concat("Config")
					.concat(File.separator).concat("InstallInfo.ini"), "1");
			info.readIniFile();
			XmlUrl xurl = new XmlUrl();
			xurl.setUrlForInternetwork();
			String query = "type=" + type
					+ "&version=" + URLEncoder.encode(info.getValue("property", "version_code"), "UTF-8")
					+ "&unit=" + URLEncoder.encode(info.getValue("property", "unit"), "UTF-8")
					+ "&znoe=" + URLEncoder.encode(info.getValue("property", "znoe"), "UTF-8");
			URL url = new URL(xurl.xmlUrl + "?" + query);
			Debug.writeLogFile(null, "Send message " + url);
			HttpURLConnection connect = (HttpURLConnection) url.openConnection();
			connect.setConnectTimeout(5000);
			connect.setReadTimeout(5000);
			// getResponseCode is what sends the request; openConnection alone does not connect, so
			// without this line nothing would reach the server.
			Debug.writeLogFile(null, "Message answer " + connect.getResponseCode());
			connect.disconnect();
		} catch (Exception e) {
			Debug.writeLogFile(null, "Send message fail: " + e.toString());
		}
	}
}
