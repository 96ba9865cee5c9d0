package rig;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Lays out the stand-in office (stubs/layout) and the served folder (stubs/www) in a temporary
 * folder, starts the update server stand-in and the program from its Upgrade.jar with stubs/
 * first on PATH, and reads and clicks what the program shows under Xvfb through xdotool.
 */
public class Rig implements AutoCloseable {

	public static final Path STUBS = Path.of("stubs").toAbsolutePath();
	public static final String HTTP = "http://127.0.0.1:18080", HTTPS = "https://127.0.0.1:18443";
	public final Path dir, office, program, www, bin;
	/** A file of stubs/os-release to bind-mount over /etc/os-release for the program, inside unshare -m. */
	public String os;
	private final List<Process> processes = new ArrayList<>();

	/** The office laid out and www made with patches at patchUrl; no server yet. */
	public Rig(String patchUrl) throws Exception {
		dir = Files.createTempDirectory("rig");
		dir.toFile().setExecutable(true, false);
		office = dir.resolve("office");
		program = office.resolve("Upgrade");
		www = dir.resolve("www");
		bin = Files.createDirectories(dir.resolve("bin"));
		run("bash", STUBS + "/layout", office.toString());
		run("bash", STUBS + "/www", www.toString(), patchUrl);
		run("keytool", "-genkeypair", "-keystore", dir + "/keys.p12", "-storetype", "PKCS12", "-storepass",
				"changeit", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
	}

	/** Starts the update server stand-in; lan=true answers the LAN search with the http xml url; options such as ranges=off follow. */
	public Rig serve(boolean lan, String... options) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("java", STUBS + "/UpdateServer.java", "dir=" + www, "http=18080",
				"https=18443", "keystore=" + dir + "/keys.p12", "storepass=changeit"));
		cmd.addAll(List.of(options));
		if (lan)
			cmd.add("lan=" + HTTP + "/update.xml");
		start(dir.resolve("server.log"), cmd.toArray(new String[0]));
		waitFor(() -> serverLog().contains("serving"), 20);
		return this;
	}

	public String serverLog() {
		return read(dir.resolve("server.log"));
	}

	/** Sets a key of update.ini's [server], such as xmlfileurl. */
	public void server(String key, String value) throws Exception {
		Path ini = program.resolve("update.ini");
		Files.writeString(ini, Files.readString(ini).replaceAll("(?m)^" + key + "=.*$", key + "=" + value));
	}

	/** Starts the program as a user does, with the given JVM options before -jar and then its arguments. */
	public Process upgrade(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("java", "-Djavax.net.ssl.trustStore=" + dir + "/keys.p12",
				"-Djavax.net.ssl.trustStorePassword=changeit"));
		for (String a : args)
			if (a.startsWith("-D") || a.startsWith("--"))
				cmd.add(a);
		cmd.add("-jar");
		cmd.add("Upgrade.jar");
		for (String a : args)
			if (!a.startsWith("-D") && !a.startsWith("--"))
				cmd.add(a);
		if (os != null)
			cmd.addAll(0, List.of("unshare", "-m", "sh", "-c", "mount --bind " + STUBS + "/os-release/" + os
					+ " /etc/os-release && exec \"$0\" \"$@\""));
		return start(dir.resolve("program.out"), cmd.toArray(new String[0]));
	}

	public Process start(Path out, String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(program.toFile()).redirectErrorStream(true)
				.redirectOutput(out.toFile());
		pb.environment().put("PATH", STUBS + File.pathSeparator + bin + File.pathSeparator + System.getenv("PATH"));
		Process p = pb.start();
		processes.add(p);
		return p;
	}

	/** A file of the program folder, or "" where it is absent. */
	public String file(String name) {
		return read(program.resolve(name));
	}

	public static String read(Path p) {
		try {
			return Files.exists(p) ? Files.readString(p) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** Each visible window as "name x,y WxH". */
	public static String windows() {
		return run("bash", "-c", "for w in $(xdotool search --onlyvisible --class .); do echo \"$(xdotool getwindowname $w)"
				+ " $(xdotool getwindowgeometry $w | sed -n 's/.*Position: \\([0-9,]*\\).*/\\1/p;s/.*Geometry: //p' | tr '\\n' ' ')\"; done");
	}

	/** Waits for a window whose line in windows() contains text, and gives its top left corner. */
	public static int[] window(String text) {
		String[] found = new String[1];
		waitFor(() -> (found[0] = windows().lines().filter(l -> l.contains(text)).findFirst().orElse(null)) != null, 40);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+),(\\d+)").matcher(found[0]);
		m.find();
		return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
	}

	public static void click(int x, int y) {
		run("xdotool", "mousemove", "" + x, "" + y, "click", "1");
	}

	public static void waitFor(BooleanSupplier condition, int seconds) {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out; windows: " + windows());
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs a command to its end with stubs/ first on PATH and gives its output. */
	public static String run(String... cmd) {
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
			pb.environment().put("PATH", STUBS + File.pathSeparator + System.getenv("PATH"));
			Process p = pb.start();
			String out = new String(p.getInputStream().readAllBytes());
			p.waitFor();
			return out;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The program's exit code, once it has ended within the time. */
	public static int exit(Process p, int seconds) throws Exception {
		waitFor(() -> !p.isAlive(), seconds);
		return p.exitValue();
	}

	@Override
	public void close() {
		for (Process p : processes) {
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
		}
		for (Process p : processes)
			p.onExit().join();
		run("rm", "-rf", dir.toString());
	}
}
