/*
 * Holds a start and an end byte offset for each download thread, indexed by thread number. Both
 * arrays have one slot, so getThreadNumber gives 1 and only index 0 is valid.
 */
package info;

/**
 * 下载线程的字节范围: DownloadPatch downloads with thread 0 alone
 */
public class Data {

	private long[] startPosition = new long[1];

	private long[] endPosition = new long[1];

	public int getThreadNumber() {
		return startPosition.length;
	}

	public long getStartPosition(int thread) {
		return startPosition[thread];
	}

	public void setStartPosition(int thread, long position) {
		startPosition[thread] = position;
	}

	public long getEndPosition(int thread) {
		return endPosition[thread];
	}

	public void setEndPosition(int thread, long position) {
		endPosition[thread] = position;
	}
}
