/*
 * Stand-in for the update server, run as: java stubs/UpdateServer.java dir=FOLDER http=PORT
 *   [https=PORT keystore=FILE storepass=PASSWORD] [lan=URL] [ranges=off]
 * It serves FOLDER over http (and https with the keystore given) on 127.0.0.1, answering
 * "Range: bytes=N-" with 206 and the rest of the file (with ranges=off, as a server that ignores
 * ranges does, with 200 and the whole file), and, with lan=URL, answers the LAN search:
 * the datagram "046227" sent to the loopback broadcast address 127.255.255.255, port 10030, gets
 * "046!URL!227" back. It prints each request line, query included, and each datagram.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

	static Path dir;

	static boolean ranges;

	public static void main(String[] args) throws Exception {
		Map<String, String> opt = new HashMap<>();
		for (String a : args)
			opt.put(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
		dir = Path.of(opt.get("dir")).toAbsolutePath();
		ranges = !"off".equals(opt.get("ranges"));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.get("http"))), 0);
		http.createContext("/", UpdateServer::serve);
		http.start();
		if (opt.containsKey("https")) {
			char[] pass = opt.get("storepass").toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(opt.get("keystore")), pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.get("https"))), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", UpdateServer::serve);
			https.start();
		}
		System.out.println("serving " + dir);
		if (opt.containsKey("lan"))
			answerLan(opt.get("lan"));
	}

	static void answerLan(String url) throws Exception {
		DatagramSocket in = new DatagramSocket(new InetSocketAddress("127.255.255.255", 10030));
		DatagramSocket out = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		byte[] reply = ("046!" + url + "!227").getBytes("ASCII");
		while (true) {
			DatagramPacket p = new DatagramPacket(new byte[512], 512);
			in.receive(p);
			String text = new String(p.getData(), 0, p.getLength(), "ASCII");
			System.out.println("UDP " + p.getSocketAddress() + " " + text);
			if (text.equals("046227"))
				out.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
		}
	}

	static void serve(HttpExchange ex) {
		try {
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getProtocol()
					+ (ex.getRequestHeaders().containsKey("Range") ? " Range: " + ex.getRequestHeaders().getFirst("Range") : ""));
			Path file = dir.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
			if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long size = Files.size(file), start = 0;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (ranges && range != null && range.matches("bytes=\\d+-"))
				start = Long.parseLong(range.substring(6, range.length() - 1));
			if (start > 0) {
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
				ex.sendResponseHeaders(206, size - start);
			} else {
				ex.sendResponseHeaders(200, size);
			}
			try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r"); OutputStream out = ex.getResponseBody()) {
				in.seek(start);
				byte[] buf = new byte[65536];
				int n;
				// paced like a slow network, about 3 MB a second, so a download can be cancelled half-way
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					Thread.sleep(20);
				}
			}
		} catch (Exception e) {
			System.out.println("error " + e);
		} finally {
			ex.close();
		}
	}
}
