/*
 * Splits a patch URL with java.net.URI into scheme, host and path. These are kept in static
 * fields, so the static getters give the values of the most recently constructed instance.
 */
package info;

import java.net.URI;

/**
 * 补丁地址的协议、主机和目录
 */
public class Protocal {

	private static String protocalType;

	private static String hostNameForFtp;

	private static String rFileDirForFtp;

	public Protocal(String patchUrl) {
		// URI.create throws IllegalArgumentException for a string that is not a valid URI, so no
		// field changes in that case.
		URI uri = URI.create(patchUrl);
		protocalType = uri.getScheme();
		hostNameForFtp = uri.getHost();
		rFileDirForFtp = uri.getPath();
	}

	public static String getProtocalType() {
		return protocalType;
	}

	public static String getHostNameForFtp() {
		return hostNameForFtp;
	}

	public static String getRFileDirForFtp() {
		return rFileDirForFtp;
	}
}
