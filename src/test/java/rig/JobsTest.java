package rig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rig.Rig.HTTP;
import static rig.Rig.HTTPS;
import static rig.Rig.STUBS;
import static rig.Rig.click;
import static rig.Rig.exit;
import static rig.Rig.read;
import static rig.Rig.run;
import static rig.Rig.waitFor;
import static rig.Rig.window;

import common.util.SysInfoTool;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** One test a job of shared/JOBS.md, each through the laid-out Upgrade.jar as a user runs it. */
class JobsTest {

	/**
	 * The program writes its ini files with the platform line separator, so expected texts are
	 * built with it.
	 */
	static final String NL = System.lineSeparator();

	/** The corner of the window of that size, once it has shown and then had ms to settle. */
	static int[] settled(String size, long ms) throws Exception {
		// The first call waits for the window to appear. The sleep lets it move or resize, and the
		// second call reads the corner where it came to rest; without this, clicks land where it
		// first showed.
		window(size);
		Thread.sleep(ms);
		return window(size);
	}

	/** The ask panel's corner, once the analysis has found a patch and the panel is in the resized frame. */
	static int[] ask() throws Exception {
		return settled("350x120", 1000);
	}

	/** The notification's corner, once it has slid up. */
	static int[] notification() throws Exception {
		return settled("219x141", 4500);
	}

	@Test
	void checkFindsTheXmlOnTheLanAndAsks() throws Exception {
		try (Rig r = new Rig(HTTP).serve(true)) {
			r.upgrade();
			ask();
			// The server log records the program's UDP search on port 10029.
			assertTrue(r.serverLog().contains("UDP /127.0.0.1:10029 046227"));
			assertTrue(r.serverLog().contains("GET /update.xml"));
			// The fetched xml is kept as updateinfo.xml in the program folder.
			assertTrue(r.file("updateinfo.xml").contains("patch_2.tar.gz"));
		}
	}

	@Test
	void checkEndsWithoutAPatchToFetch() throws Exception {
		try (Rig r = new Rig(HTTP).serve(true)) {
			Path xml = r.www.resolve("update.xml");
			String served = Files.readString(xml);
			// With the listed version changed to 9, no patch matches the installed version.
			Files.writeString(xml, served.replace("<version>10.1.0.1</version>", "<version>9</version>"));
			Process p = r.upgrade();
			window("Warning");
			assertTrue(r.file("Upgrade.log").contains("Version Not Match"));
			// Rig.file gives "" for a missing file, so this holds whether the xml is deleted or
			// emptied.
			assertEquals("", r.file("updateinfo.xml"));
			p.destroy();
			p.waitFor();
			// Removing every patchurl element leaves a matching version with no address to fetch.
			Files.writeString(xml, served.replaceAll("<patchurl>[^<]*</patchurl>", ""));
			p = r.upgrade();
			window("Warning");
			assertTrue(r.file("Upgrade.log").contains("getPatchUrl error"));
			p.destroy();
			p.waitFor();
			// the same patch recorded by a finished download: a quiet exit
			Files.writeString(xml, served);
			// The appended [Patch] section names patch_2 with the exact size of the served
			// archive, as a finished download records it.
			Files.writeString(r.program.resolve("update.ini"), "[Patch]" + NL + "filename=patch_2" + NL + "filesize="
					+ Files.size(r.www.resolve("patch_2.tar.gz")), StandardOpenOption.APPEND);
			// The run must end by itself with code 0 within 30 seconds.
			assertEquals(0, exit(r.upgrade(), 30));
			assertTrue(r.file("Upgrade.log").contains("no Need to Upgrade"));
		}
	}

	@Test
	void smbXmlIsCopiedIntoTheProgramFolder() throws Exception {
		// The stubs/run script sets up its own smb share under a work folder, and timeout caps it
		// at 120 seconds.
		String out = run("env", "PROTO=smb", "timeout", "120", "bash", STUBS + "/run");
		// The script prints "office: <work>/office", and this regex keeps the work folder so it
		// can be removed afterwards.
		Path work = Path.of(out.replaceAll("(?s).*office: (\\S+)/office .*", "$1"));
		try {
			assertTrue(read(work.resolve("server.log")).contains("serving"));
			// The served xml must arrive byte for byte in the program folder of that layout.
			assertEquals(read(work.resolve("www/update.xml")), read(work.resolve("office/Upgrade/yozoupdateinfo.xml")));
		} finally {
			run("rm", "-rf", work.toString());
		}
	}

	@Test
	void askPanelSetsAutoupgradeAndNoDeletesTheXml() throws Exception {
		try (Rig r = new Rig(HTTP).serve(true)) {
			Process p = r.upgrade();
			int[] at = ask();
			// The check box at (30, 72) toggles autoupgrade, first to 0 and then back to 1.
			click(at[0] + 30, at[1] + 72);
			waitFor(() -> r.file("update.ini").contains("autoupgrade=0"), 10);
			click(at[0] + 30, at[1] + 72);
			waitFor(() -> r.file("update.ini").contains("autoupgrade=1"), 10);
			// [server] is still first after the rewrite, because sections are written in the order
			// read.
			assertTrue(r.file("update.ini").startsWith("[server]" + NL + "xmlfileurl=" + HTTP + "/update.xml" + NL));
			// The button at (295, 97) declines; the program exits with 0 and drops the fetched
			// xml.
			click(at[0] + 295, at[1] + 97);
			assertEquals(0, exit(p, 10));
			assertEquals("", r.file("updateinfo.xml"));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "http", "https", "ftp" })
	void yesDownloadsAndUnpacksThePatch(String proto) throws Exception {
		String url = proto.equals("http") ? HTTP : proto.equals("https") ? HTTPS : "ftp://127.0.0.1/";
		// The https server does not answer the LAN search, so the program falls back to
		// update.ini's xmlfileurl, which is pointed at HTTPS below.
		try (Rig r = new Rig(url).serve(!proto.equals("https"))) {
			if (proto.equals("https"))
				r.server("xmlfileurl", HTTPS + "/update.xml");
			if (proto.equals("ftp"))
				r.start(r.dir.resolve("ftp.log"), "/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-d", r.www.toString());
			// a patch of many entries: tar lists more than a pipe holds
			run("bash", "-c", "cd " + r.www + " && mkdir many && touch many/entry-{0001..3000}-of-a-patch-with-many-entries"
					+ " && tar -czf patch_2.tar.gz -C " + STUBS + "/patch setup -C " + r.www + " many");
			r.upgrade();
			int[] at = ask();
			// (215, 97) is the button that accepts the download.
			click(at[0] + 215, at[1] + 97);
			// The Warning window shows once the patch has been fetched and unpacked.
			window("Warning");
			assertTrue(r.file("OnUpgrade.ini").startsWith("[Patch]" + NL + "filename=patch_2" + NL));
			assertTrue(r.file("update.ini").contains("[Patch]" + NL + "filename=patch_2" + NL));
			assertTrue(Files.exists(r.program.resolve("Patch/setup")) && Files.exists(r.program.resolve("Patch/many")));
			assertEquals("", r.file("updateinfo.xml"));
			// For ftp, the FTP server's log must show a completed RETR; otherwise the update
			// server's log must show the GET.
			assertTrue(proto.equals("ftp") ? read(r.dir.resolve("ftp.log")).contains("RETR " + r.www + "/patch_2.tar.gz completed=1")
					: r.serverLog().contains("GET /patch_2.tar.gz"));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "http", "https", "http ranges=off" })
	void cancelEndsTheCheckAndTheDownloadResumesNextTime(String server) throws Exception {
		// The first word picks the scheme, and any further words, such as ranges=off, are passed
		// to the server as options.
		String[] w = server.split(" ");
		boolean https = w[0].equals("https");
		// No LAN answer here, so the xml comes from update.ini's xmlfileurl.
		try (Rig r = new Rig(https ? HTTPS : HTTP).serve(false, Arrays.copyOfRange(w, 1, w.length))) {
			Process p;
			int[] at;
			if (https)
				r.server("xmlfileurl", HTTPS + "/update.xml");
			// For plain http only, the button at (437, 72) of the 500x120 window cancels during
			// the check, and the program must exit with 0.
			if (server.equals("http")) {
				p = r.upgrade();
				at = window("500x120");
				click(at[0] + 437, at[1] + 72);
				assertEquals(0, exit(p, 10));
			}
			// a patch that takes seconds to come
			run("bash", "-c", "cd " + r.www + " && head -c 12000000 /dev/urandom > big && tar -czf patch_2.tar.gz big");
			p = r.upgrade();
			at = ask();
			click(at[0] + 215, at[1] + 97);
			// Cancel 1.5 seconds into the download, so only part of the file has arrived.
			Thread.sleep(1500);
			click(at[0] + 437, at[1] + 72);
			assertEquals(0, exit(p, 10));
			// The partial download sits under the patch name with a trailing "!".
			long part = Files.size(r.program.resolve("Patch/patch_2.tar.gz!"));
			try (DataInputStream info = new DataInputStream(new FileInputStream(r.program.resolve("patch.info").toFile()))) {
				// patch.info begins with a long that must equal the partial file's length.
				assertEquals(part, info.readLong());
			}
			// A length strictly between 0 and 12,000,000 shows the download stopped midway.
			assertTrue(part > 0 && part < 12000000, "" + part);
			r.upgrade();
			at = ask();
			click(at[0] + 215, at[1] + 97);
			window("Warning");
			// The next run must ask for the rest, starting at byte part, even when the server runs
			// with ranges=off.
			assertTrue(r.serverLog().contains("Range: bytes=" + part + "-"));
			// mismatch gives -1 for identical files, so the resumed download must equal the served
			// archive, now without the "!".
			assertEquals(-1, Files.mismatch(r.www.resolve("patch_2.tar.gz"), r.program.resolve("Patch/patch_2.tar.gz")));
		}
	}

	@Test
	void autoModeNotifiesAndTheNotificationsCancelDeletesThePatch() throws Exception {
		try (Rig r = new Rig(HTTP).serve(true)) {
			Process p = r.upgrade("-0");
			int[] at = notification();
			// In this mode the AutoUpgrade file starts with "auto" and then the patch section.
			assertTrue(r.file("AutoUpgrade").startsWith("auto" + NL + "[Patch]" + NL + "filename=patch_2"));
			assertTrue(r.file("update.ini").contains("[Patch]" + NL + "filename=patch_2"));
			assertTrue(Files.exists(r.program.resolve("Patch/setup")));
			// (139, 107) is the notification's cancel button; it must remove both the Patch folder
			// and AutoUpgrade.
			click(at[0] + 139, at[1] + 107);
			assertEquals(0, exit(p, 10));
			assertFalse(Files.exists(r.program.resolve("Patch")) || Files.exists(r.program.resolve("AutoUpgrade")));
			// a patch that does not unpack: no notification, the program ends
			Path xml = r.www.resolve("update.xml");
			// "not a tar.gz" is 12 characters, and the xml's length is set to 12, so the download
			// matches in size and only unpacking fails.
			Files.writeString(r.www.resolve("patch_2.tar.gz"), "not a tar.gz");
			Files.writeString(xml, Files.readString(xml).replaceAll("<length>\\d+</length>", "<length>12</length>"));
			// With no notification to wait on, the program must end with 0 within 30 seconds.
			assertEquals(0, exit(r.upgrade("-0"), 30));
		}
	}

	@Test
	void startUpgradeRunsTheUnpackedSetup() throws Exception {
		try (Rig r = new Rig(HTTP).serve(true)) {
			Process p = r.upgrade("-pdf");
			int[] at = notification();
			// (80, 107) is the notification's start button; the setup stub in the unpacked patch
			// then writes setup.log.
			click(at[0] + 80, at[1] + 107);
			assertEquals(0, exit(p, 10));
			waitFor(() -> r.file("setup.log").contains("setup ran"), 10);
		}
	}

	/** A .deb patch, served, for the program on the system of stubs/os-release/os; control adds to its control file. */
	static Rig deb(String os, String... control) throws Exception {
		Rig r = new Rig(HTTP);
		// Writes a minimal control file, with any extra fields, and builds patch_2.deb into www
		// with dpkg-deb.
		run("bash", "-c", "mkdir -p " + r.dir + "/deb/DEBIAN && printf 'Package: upgrade-test-patch\\nVersion: 2\\n"
				+ "Architecture: all\\nMaintainer: test <test@localhost>\\nDescription: test\\n" + String.join("", control) + "' > " + r.dir
				+ "/deb/DEBIAN/control && dpkg-deb -b " + r.dir + "/deb " + r.www + "/patch_2.deb");
		Path xml = r.www.resolve("update.xml");
		// The xml then names the .deb, so the program fetches it instead of the tar.gz.
		Files.writeString(xml, Files.readString(xml).replace("patch_2.tar.gz", "patch_2.deb"));
		// Setting os before serve makes every later upgrade() run with that os-release
		// bind-mounted.
		r.os = os;
		return r.serve(true);
	}

	@ParameterizedTest
	@ValueSource(strings = { "kylin", "uos" })
	void startUpgradeHandsTheDebToTheSystemsInstallerAndReports(String os) throws Exception {
		try (Rig r = deb(os)) {
			// A dpkg in bin that lists the installer package as installed.
			Files.writeString(r.bin.resolve("dpkg"), "#!/bin/sh\necho 'ii  kylin-installer  1.0  all  installer'\n");
			// a move that takes seconds, as a large package's to another file system does
			Files.writeString(r.bin.resolve("mv"), "#!/bin/sh\nsleep 3\nexec /bin/mv \"$@\"\n");
			run("chmod", "+x", r.bin + "/dpkg", r.bin + "/mv");
			Process p = r.upgrade("-1");
			int[] at = notification();
			click(at[0] + 80, at[1] + 107);
			assertEquals(0, exit(p, 20));
			// The installer stub writes which installer got the package, that it was given
			// /tmp/patch_2.deb, and that the file was there; the expected installer depends on os.
			assertEquals((os.equals("kylin") ? "kylin-installer" : "deepin-deb-installer") + " /tmp/patch_2.deb present\n",
					r.file("installer.log"));
			// After handing over the package, the program reports type 3 with the values from
			// InstallInfo.ini.
			assertTrue(r.serverLog().contains("GET /update.xml?type=3&version=10.1.0.1&unit=1001&znoe=8 "));
			assertFalse(Files.exists(r.program.resolve("Patch")));
		} finally {
			// The package is moved to /tmp, outside the rig folder, so it is removed here whatever
			// the outcome.
			Files.deleteIfExists(Path.of("/tmp/patch_2.deb"));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "", "Depends: upgrade-test-missing\\n" })
	void passwordInstallerInstallsTheDebOnKylinWithoutItsInstaller(String depends) throws Exception {
		try (Rig r = deb("kylin", depends)) {
			Process p = r.upgrade("-2");
			int[] at = notification();
			click(at[0] + 80, at[1] + 107);
			// The password dialog is 400x150; the test clicks its field, types the password, then
			// clicks (100, 135) to confirm.
			at = window("400x150");
			click(at[0] + 300, at[1] + 105);
			run("xdotool", "type", "secret");
			click(at[0] + 100, at[1] + 135);
			if (depends.isEmpty()) {
				// Without a missing dependency, dpkg installs the package and the program ends
				// within 60 seconds.
				assertEquals(0, exit(p, 60));
				assertTrue(run("dpkg", "-s", "upgrade-test-patch").contains("Status: install ok installed"));
			} else {
				// dpkg fails on the missing dependency: the user is told so
				window("错误");
				assertFalse(run("dpkg", "-s", "upgrade-test-patch").contains("Status: install ok installed"));
			}
			assertTrue(r.serverLog().contains("GET /update.xml?type=3&version=10.1.0.1&unit=1001&znoe=8 "));
		} finally {
			// Removing the package here keeps a passing run from affecting the next one.
			run("dpkg", "-r", "upgrade-test-patch");
			Files.deleteIfExists(Path.of("/tmp/patch_2.deb"));
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "ubuntu", "nfs" })
	void startUpgradeOpensThePasswordInstallerOnUbuntuAndNfs(String os) throws Exception {
		try (Rig r = deb(os)) {
			r.upgrade("-null");
			int[] at = notification();
			click(at[0] + 80, at[1] + 107);
			window("400x150");
			// The Patch folder is gone and the package waits in /tmp while the password dialog is
			// open.
			assertFalse(Files.exists(r.program.resolve("Patch")));
			assertTrue(Files.exists(Path.of("/tmp/patch_2.deb")));
		} finally {
			Files.deleteIfExists(Path.of("/tmp/patch_2.deb"));
		}
	}

	@Test
	void resourceDownloadRunsThePatchJar() throws Exception {
		try (Rig r = new Rig(HTTP).serve(true)) {
			Path src = Files.createDirectories(r.dir.resolve("res/upgrade"));
			// The patch jar's main writes "ran " plus its first argument to res.log in its working
			// folder.
			Files.writeString(src.resolve("Main.java"), "package upgrade; public class Main { public static void main(String[] a)"
					+ " throws Exception { java.nio.file.Files.writeString(java.nio.file.Path.of(\"res.log\"), \"ran \" + a[0]);"
					+ " System.exit(0); } }");
			run("bash", "-c", "cd " + r.dir + "/res && javac upgrade/Main.java && jar cf patch.jar upgrade/Main.class && tar -czf "
					+ r.www + "/res_2.tar.gz patch.jar");
			// Caller sets LocalInfo.resType to "res" before calling the program's main, which
			// makes the program fetch the resource patch.
			Files.writeString(r.dir.resolve("Caller.java"), "public class Caller { public static void main(String[] a) throws Exception"
					+ " { info.LocalInfo.resType = \"res\"; gui.Main.main(a); } }");
			// The java launcher runs Caller.java from source with Upgrade.jar on the class path,
			// and the flag exports that JDK-internal package to it.
			Process p = r.start(r.dir.resolve("program.out"), "java", "--add-exports", "java.base/sun.net.www.protocol.http=ALL-UNNAMED",
					"-cp", "Upgrade.jar", r.dir + "/Caller.java");
			assertEquals(0, exit(p, 40));
			// The program must have run patch.jar with "res" as its first argument.
			assertEquals("ran res", r.file("res.log"));
			assertTrue(r.file("AutoUpgrade").contains("filename=res_2"));
		}
	}

	@Test
	void aSecondStartExitsWhileTheFirstRuns() throws Exception {
		try (Rig r = new Rig(HTTP)) {
			Process first = r.upgrade();
			window("500x120");
			// The second start must exit with 255 within 20 seconds, while the first keeps
			// running.
			assertEquals(255, exit(r.upgrade(), 20));
			assertTrue(first.isAlive());
		}
	}

	@Test
	void textsFollowTheLocaleAndFallBackToEnglishWithoutAChineseFont() throws Exception {
		try (Rig r = new Rig(HTTP)) {
			Path fonts = r.dir.resolve("fonts.conf");
			// A fontconfig file that lists only the DejaVu folder, so no Chinese font can be
			// found.
			Files.writeString(fonts, "<?xml version=\"1.0\"?><fontconfig><dir>/usr/share/fonts/truetype/dejavu</dir></fontconfig>");
			// Each entry gives language, country and the title expected in the window.
			for (String locale : new String[] { "zh CN 软件更新", "zh TW 軟體更新", "zh CN Update", "en US Update" }) {
				String[] l = locale.split(" ");
				// the last two find DejaVu alone, no Chinese font (with no font cache in a new user.home)
				boolean chinese = !l[2].equals("Update");
				// "X=" is a harmless env assignment that keeps the command the same shape when no
				// font file is set.
				Process p = r.start(r.dir.resolve("program.out"), "env", chinese ? "X=" : "FONTCONFIG_FILE=" + fonts, "java",
						"-Duser.home=" + Files.createTempDirectory(r.dir, "home"), "-Duser.language=" + l[0], "-Duser.country=" + l[1], "-jar", "Upgrade.jar");
				window(l[2] + " ");
				p.destroy();
				p.waitFor();
			}
		}
	}

	@Test
	void sysInfoToolAnswersFromTheNativeLibrary() throws Exception {
		try (Rig r = new Rig(HTTP)) {
			// before the library is loaded: the default
			assertEquals(1.f, SysInfoTool.getDPI());
			SysInfoTool t = SysInfoTool.getInstance(r.office.toString());
			assertEquals(System.getProperty("user.name"), t.getUserNameByJni());
			assertEquals(System.getenv("HOME") + "/Desktop", t.getUserDesktopPathByJni());
			assertEquals(System.getenv("HOME") + "/Templates", t.getUserTemplatePathByJni());
			Path a = r.dir.resolve("a"), b = r.dir.resolve("b");
			Files.writeString(a, "text");
			t.fileCpToDestByJni(a.toString(), b.toString());
			assertEquals("text", Files.readString(b));
			// Octal 0640 is read and write for the owner and read for the group, so the mode
			// string is rw-r-----.
			t.chgFileModeByJni(b.toString(), 0640);
			assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(b)));
			t.rmFile(b.toString());
			assertFalse(Files.exists(b));
			assertEquals("127.0.0.1", SysInfoTool.resolveHost("localhost", 64));
			assertTrue(t.enableUninstall());
		}
	}
}
