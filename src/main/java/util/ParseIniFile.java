/*
 * Reads an ini file into an ordered map of sections, each an ordered map of keys to values, and
 * writes it back. readIniFile must run before getValue can return anything from the file. setValue
 * changes only the maps, so changes reach disk only through writeIniFile. Insertion order is kept
 * throughout, so sections and keys are written in the order first seen, with new ones last.
 */
package util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 读写ini文件: [section] lines and the key=value lines under them
 */
public class ParseIniFile {

	private String fileName;

	private Map<String, Map<String, String>> sections = new LinkedHashMap<String, Map<String, String>>();

	public ParseIniFile(String fileName, String mode) {
		this.fileName = fileName;
	}

	/**
	 * A key read twice keeps the last value read.
	 */
	public void readIniFile() {
		// Clearing first makes a reread drop keys that are no longer in the file.
		sections.clear();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fileName));
			Map<String, String> section = null;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				int index = line.indexOf('=');
				// The header test comes before the key test, so a line such as "[a=b]" opens a
				// section rather than setting a key.
				if (line.startsWith("[") && line.endsWith("]")) {
					// A repeated header returns the existing map, so the two [Patch] blocks merge
					// and later keys overwrite earlier ones.
					section = section(line.substring(1, line.length() - 1).trim());
				} else if (section != null && index > 0) {
					section.put(line.substring(0, index).trim(), line.substring(index + 1).trim());
				}
			}
			in.close();
		} catch (IOException e) {
			Debug.writeLogFile(null, e.toString());
		}
	}

	public String getValue(String section, String key) {
		Map<String, String> keys = sections.get(section);
		return keys == null ? null : keys.get(key);
	}

	public void setValue(String section, String key, String value) {
		section(section).put(key, value);
	}

	/**
	 * The keys of the section, added empty where it is absent.
	 */
	private Map<String, String> section(String name) {
		Map<String, String> keys = sections.get(name);
		if (keys == null) {
			keys = new LinkedHashMap<String, String>();
			sections.put(name, keys);
		}
		return keys;
	}

	/**
	 * Writes every section and key in the order read.
	 */
	public void writeIniFile(String fileName, String mode) {
		String separator = System.getProperty("line.separator");
		try {
			// FileWriter without append truncates the file, so every write replaces the whole file
			// with the maps.
			FileWriter fw = new FileWriter(fileName);
			for (Map.Entry<String, Map<String, String>> section : sections.entrySet()) {
				fw.write("[" + section.getKey() + "]" + separator);
				for (Map.Entry<String, String> key : section.getValue().entrySet())
					fw.write(key.getKey() + "=" + key.getValue() + separator);
			}
			fw.close();
		} catch (IOException e) {
			Debug.writeLogFile(null, e.toString());
		}
	}
}
