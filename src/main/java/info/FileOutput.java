package info;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 写补丁文件: from startPos on, keeping the bytes before it, so a resumed download continues the
 * partial file
 */
public class FileOutput {

	private RandomAccessFile file;

	public FileOutput(String fileName, long startPos) throws IOException {
		file = new RandomAccessFile(fileName, "rw");
		file.setLength(startPos);
		file.seek(startPos);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	public void close() throws IOException {
		file.close();
	}
}
