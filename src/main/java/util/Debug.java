package util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 日志
 */
public class Debug {

	/**
	 * Appends the text and a line end to the log file; a null file is Upgrade.log in the program
	 * folder.
	 */
	public static void writeLogFile(String file, String text) {
		if (file == null)
			file = ToolKit.getInstance().getCurrentPath().concat(File.separator).concat("Upgrade.log");
		try {
			FileWriter fw = new FileWriter(file, true);
			fw.write(text + System.getProperty("line.separator"));
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
