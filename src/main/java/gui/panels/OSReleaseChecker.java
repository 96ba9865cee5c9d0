/*
 * Identifies the Linux distribution by reading /etc/os-release through cat. It returns a short
 * fixed tag for the first line that contains one of four keywords, or "not" when no line matches
 * or reading fails.
 */
package gui.panels;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import util.Debug;

public class OSReleaseChecker {
	public static String OSversion() {
		try {
			ProcessBuilder pb = new ProcessBuilder("cat", "/etc/os-release");
			Process process = pb.start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				// Keywords are checked in this order on each lowercased line, so a line holding
				// two of them gets the earlier tag. Every line that matches none writes a failure
				// entry to the log.
				if (line.toLowerCase().contains("kylin")) {
					return "Kylin";
				} else if (line.toLowerCase().contains("uos")) {
					return "UOS";
				} else if (line.toLowerCase().contains("方德")) {
					Debug.writeLogFile(null, "中科方德");
					return "nfs";
				} else if (line.toLowerCase().contains("ubuntu")) {
					return "ubuntu";
				} else {
					Debug.writeLogFile(null, "系统识别失败");
				}
			}
			return "not";
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "not";
	}
}
