/*
 * Checks the rules the end-to-end jobs rely on. Most checks call the program's classes in this
 * JVM; the rest start Upgrade.jar. They cover ini reading and writing order, URL splitting,
 * resumable file output, version matching in the update xml, when a connection is needed, the
 * relet date check and the LAN search. Several tests write into the program folder that ToolKit
 * reports and remove what they made in finally blocks.
 */
package rig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.DefaultFont;
import info.FileOutput;
import info.LocalInfo;
import info.Protocal;
import info.XmlFileParse;
import info.XmlUrl;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import util.ParseIniFile;
import util.ToolKit;

/** The rules the jobs rest on, run in this JVM on the classes of target/Upgrade.jar (program folder target/), or through a laid-out Upgrade.jar where the program must run. */
class RulesTest {

	/**
	 * The program folder, as ToolKit reports it; files the program reads are placed here.
	 */
	static final Path PROGRAM = Path.of(ToolKit.getInstance().getCurrentPath());

	@Test
	void iniKeepsTheLastValueReadAndWritesBackInOrder() throws Exception {
		Path ini = Files.createTempFile("ini", ".ini");
		// The spaces around xmlfileurl and its value are trimmed, and [Patch] appears twice.
		Files.writeString(ini, "[server]\n xmlfileurl = http://a \n[Patch]\nfilename=p1\nfilesize=1\n[Patch]\nfilename=p2\nfilesize=2");
		ParseIniFile p = new ParseIniFile(ini.toString(), "1");
		p.readIniFile();
		assertEquals("http://a", p.getValue("server", "xmlfileurl"));
		// The second [Patch] merges into the first, so its values win.
		assertEquals("p2", p.getValue("Patch", "filename"));
		assertNull(p.getValue("setting", "autoupgrade"));
		p.setValue("setting", "autoupgrade", "0");
		p.setValue("server", "xmlfileurl", "http://b");
		p.writeIniFile(ini.toString(), "1");
		// On a system whose line separator is \n: [server] and [Patch] keep the order read,
		// [setting], made by setValue, comes last, and the first filename and filesize are gone.
		assertEquals("[server]\nxmlfileurl=http://b\n[Patch]\nfilename=p2\nfilesize=2\n[setting]\nautoupgrade=0\n", Files.readString(ini));
		Files.delete(ini);
	}

	@Test
	void protocalSplitsThePatchUrl() {
		new Protocal("ftp://127.0.0.1/pub/patches");
		assertEquals("ftp", Protocal.getProtocalType());
		assertEquals("127.0.0.1", Protocal.getHostNameForFtp());
		assertEquals("/pub/patches", Protocal.getRFileDirForFtp());
		// Protocal's fields are static, so this construction replaces the values the first one
		// set.
		new Protocal("https://host:8443");
		assertEquals("https", Protocal.getProtocalType());
		assertEquals("host", Protocal.getHostNameForFtp());
	}

	@Test
	void fileOutputWritesFromItsOffset() throws Exception {
		Path f = Files.createTempFile("part", "!");
		Files.writeString(f, "abcdef");
		// Offset 3 cuts "abcdef" to "abc", and writing bytes 1 and 2 of "XYZW" adds "YZ", giving
		// "abcYZ".
		FileOutput out = new FileOutput(f.toString(), 3);
		out.write("XYZW".getBytes(), 1, 2);
		out.close();
		assertEquals("abcYZ", Files.readString(f));
		// Offset 0 empties the file first, so only "Q" remains.
		out = new FileOutput(f.toString(), 0);
		out.write("Q".getBytes(), 0, 1);
		out.close();
		assertEquals("Q", Files.readString(f));
		Files.delete(f);
	}

	@Test
	void versionMatchesAnyListedVersionOfThePatchOrResourceEntries() throws Exception {
		// The Rig is used only for its served update.xml; nothing listens on port 1.
		try (Rig r = new Rig("http://127.0.0.1:1")) {
			Path xml = PROGRAM.resolve(XmlUrl.getxmlfilename());
			String served = Files.readString(r.www.resolve("update.xml"));
			DefaultFont.orignLang = "eng";
			// Two version elements, one matching, must still count as a suitable patch.
			Files.writeString(xml, served.replace("<version>10.1.0.1</version>", "<version>9</version><version>10.1.0.1</version>"));
			assertTrue(parse().hasSuitablePatch());
			// With resType set to "res", the resource entries are matched too.
			LocalInfo.resType = "res";
			assertTrue(parse().hasSuitablePatch());
			// Changing the resource version to 9 leaves no match.
			Files.writeString(xml, served.replace("10.1.0.1res", "9res"));
			assertFalse(parse().hasSuitablePatch());
			// resType is static, so it is reset for later tests.
			LocalInfo.resType = null;
			Files.delete(xml);
		}
	}

	static XmlFileParse parse() {
		XmlFileParse x = new XmlFileParse();
		x.parseUrlFile();
		return x;
	}

	@Test
	void needConnectOnlyWhereNoCompletePatchIsThere() throws Exception {
		Path patch = Files.createDirectories(PROGRAM.resolve("Patch")), info = PROGRAM.resolve("patch.info");
		Path onUpgrade = PROGRAM.resolve(LocalInfo.ON_UPGRADE);
		try {
			// online: a partial patch whose length patch.info records resumes
			Files.write(patch.resolve("p.tar.gz!"), new byte[5]);
			// Recorded length 5 matches the 5-byte partial file, so the Patch folder stays; 4 does
			// not, so it is removed. A connection is needed either way.
			for (long recorded : new long[] { 5, 4 }) {
				try (DataOutputStream out = new DataOutputStream(new FileOutputStream(info.toFile()))) {
					out.writeLong(recorded);
				}
				assertTrue(LocalInfo.needConnect());
				assertEquals(recorded == 5, Files.exists(patch));
			}
			// manual: a patch of the recorded size needs no connection; another size is removed
			Files.createDirectories(patch);
			Files.write(patch.resolve("p.tar.gz"), new byte[5]);
			Files.writeString(onUpgrade, "[Patch]\nfilename=p\nfilesize=5\n");
			assertFalse(LocalInfo.needConnect());
			Files.writeString(onUpgrade, "[Patch]\nfilename=p\nfilesize=6\n");
			// A size of 6 against a 5-byte file needs a connection and removes both the Patch
			// folder and the ini.
			assertTrue(LocalInfo.needConnect());
			assertFalse(Files.exists(patch) || Files.exists(onUpgrade));
		} finally {
			Rig.run("rm", "-rf", patch.toString(), info.toString(), onUpgrade.toString());
		}
	}

	@Test
	void dateMaturityComparesTheReletDateWithToday() throws Exception {
		// Reads ToolKit's class resource as ISO-8859-1, one character per byte, and takes the
		// first /usr/share/<word>/relet path found in it.
		String cls = new String(ToolKit.class.getResourceAsStream("ToolKit.class").readAllBytes(), StandardCharsets.ISO_8859_1);
		Path relet = Path.of(cls.replaceAll("(?s).*?(/usr/share/\\w+/relet).*", "$1"));
		// made records whether the folder is new, so only a folder made here is removed in
		// finally.
		boolean made = !Files.exists(relet.getParent());
		Files.createDirectories(relet.getParent());
		try {
			for (int days : new int[] { -40, -1, 0, 1, 40, 400 }) {
				LocalDate d = LocalDate.now().plusDays(days);
				Files.writeString(relet, "[relet]\nrelet date=" + d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth() + "\n");
				// A date of today or earlier counts as matured: -1 and 0 give true, 1 gives false.
				assertEquals(days <= 0, ToolKit.getInstance().isDateMaturity(), "days " + days);
			}
			Files.delete(relet);
			// Without the relet file, it never counts as matured.
			assertFalse(ToolKit.getInstance().isDateMaturity());
		} finally {
			Files.deleteIfExists(relet);
			if (made)
				Files.delete(relet.getParent());
		}
	}

	@Test
	void noBroadcastAddressReadsAsALanSearchWithoutAnswer() throws Exception {
		try (Rig r = new Rig(Rig.HTTP).serve(false)) {
			Path ifconfig = r.bin.resolve("ifconfig");
			// An ifconfig in bin that lists only loopback, with no broadcast address.
			Files.writeString(ifconfig, "#!/bin/sh\necho 'lo: flags=73<UP,LOOPBACK,RUNNING>  mtu 65536'\necho '        inet 127.0.0.1  netmask 255.0.0.0'\n");
			ifconfig.toFile().setExecutable(true);
			// env puts bin first on PATH, ahead of the stubs folder that Rig adds, so the program
			// finds this ifconfig.
			r.start(r.dir.resolve("program.out"), "env", "PATH=" + r.bin + ":" + System.getenv("PATH"), "java", "-jar", "Upgrade.jar");
			JobsTest.ask();
			// The program logs the missing broadcast address and still fetches update.xml over
			// http.
			assertTrue(r.file("Upgrade.log").contains("Get BroadcastAddr is null."));
			assertTrue(r.serverLog().contains("GET /update.xml"));
		}
	}

	@Test
	void lanReplyGivesTheUrlBetweenItsMarks() throws Exception {
		// One reply carries a URL between '!' marks; the other, 6 characters long, carries none.
		for (String reply : new String[] { "046!http://127.0.0.1:1/u.xml!227", "046227" }) {
			// The socket listens where the search arrives, and the thread answers to the sender's
			// address.
			try (DatagramSocket lan = new DatagramSocket(new InetSocketAddress("127.255.255.255", 10030))) {
				new Thread(() -> {
					try {
						DatagramPacket p = new DatagramPacket(new byte[64], 64);
						lan.receive(p);
						new DatagramSocket().send(new DatagramPacket(reply.getBytes(), reply.length(), p.getSocketAddress()));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}).start();
				XmlUrl x = new XmlUrl();
				x.setUrlForLan();
				// Only the reply longer than 6 characters counts as a legal LAN URL.
				assertEquals(reply.length() > 6, x.isLegalUrlForLan());
				if (reply.length() > 6)
					assertEquals("http://127.0.0.1:1/u.xml", x.xmlUrl);
			}
		}
	}
}
