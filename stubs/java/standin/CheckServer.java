package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the server that checks purchases and takes logs, not that server: an HTTP server
 * on this machine's port 38149, where Utility's server addresses point. It keeps every body it got
 * and answers {"result": N}; N is a refusal (3, not found) unless a test's own call sets it.
 */
public final class CheckServer {
	private static final int REFUSAL = 3;
	private static final List<String> bodies = new CopyOnWriteArrayList<String>();
	private static volatile int result = REFUSAL;
	private static HttpServer server;

	private CheckServer() {
	}

	/** Starts the server once; each call forgets the bodies and goes back to refusing. */
	public static synchronized void start() throws IOException {
		bodies.clear();
		result = REFUSAL;
		if(server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 38149), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				byte[] reply = ("{\"result\": " + result + "}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, reply.length);
				OutputStream out = exchange.getResponseBody();
				out.write(reply);
				out.close();
			}
		});
		server.start();
	}

	/** For tests only: the result the server answers from now on. */
	public static void setResult(int n) {
		result = n;
	}

	public static List<String> bodies() {
		return bodies;
	}
}
