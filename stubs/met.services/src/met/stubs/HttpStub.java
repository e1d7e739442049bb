// Stand-in HTTP server on loopback for the stand-in services: one request at a time, form and query
// parameters decoded, plain answers.
package met.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Every connection is closed after one answer, and the header tells the client so, whereas an
 * HTTP/1.1 server keeps connections open by default.
 */
public abstract class HttpStub implements Runnable {

	private final ServerSocket server;

	protected HttpStub(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public String getUrl() {
		return "http://localhost:" + server.getLocalPort() + "/";
	}

	/** The answer to a request, or null for 404. */
	protected abstract String answer(String method, String path, Map<String, String> params);

	public void run() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				InputStream in = socket.getInputStream();
				String[] request = readLine(in).split(" ");
				int length = 0;
				for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
					if (header.toLowerCase().startsWith("content-length:")) {
						// Only Content-Length sizes the body, so a chunked request body is left
						// unread, though HTTP/1.1 servers must accept chunked requests.
						length = Integer.parseInt(header.substring(15).trim());
					}
				}
				String[] target = request[1].split("\\?", 2);
				Map<String, String> params = new HashMap<>();
				parse(target.length > 1 ? target[1] : "", params);
				parse(new String(in.readNBytes(length), StandardCharsets.UTF_8), params);
				String answer;
				synchronized (this) {
					answer = answer(request[0], URLDecoder.decode(target[0], StandardCharsets.UTF_8), params);
				}
				byte[] body = (answer == null ? "Not found" : answer).getBytes(StandardCharsets.UTF_8);
				OutputStream out = socket.getOutputStream();
				out.write(((answer == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
						+ "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: " + body.length
						+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
				out.write(body);
				out.flush();
			} catch (Exception ex) {
				if (!server.isClosed()) {
					ex.printStackTrace();
				}
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	private static void parse(String form, Map<String, String> params) {
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty()) {
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
	}
}
