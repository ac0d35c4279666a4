/*
 * One server serves every test in the JVM, since start() reuses the first instance whatever port
 * it is given; handlers run on a cached thread pool, so requests from parallel connections are
 * recorded concurrently and requests() hands out a snapshot copy. The ETag is the SHA-1 of the
 * undeflated JSON, and an app id with characters outside letters, digits, _ and - gets no overlay.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONObject;

/**
 * Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * serves its own data files (stubs/adserver/data, on the test class path under adserver/) and
 * records every request. POST /manifest/APP answers manifest.json, with the top-level keys of
 * apps/APP.json laid over it when that file exists, an ETag, and 304 on a matching If-None-Match;
 * with deflateManifest set (until clear()), the body is sent with Content-Encoding: deflate.
 * Any other path answers the data file of that path (GET or POST), 204 under /track/, else 404.
 * "{{base}}" in a text file becomes the server's own address. It holds no SDK logic.
 */
public class AdServer implements HttpHandler
{
	/** One recorded request. */
	public static class Request
	{
		public final String method;
		public final String uri;
		public final String ifNoneMatch;
		public final String body;

		Request(String method, String uri, String ifNoneMatch, String body)
		{
			this.method = method;
			this.uri = uri;
			this.ifNoneMatch = ifNoneMatch;
			this.body = body;
		}

		@Override
		public String toString()
		{
			return method + " " + uri;
		}
	}

	private static AdServer running;
	private final HttpServer server;
	private final String base;
	private final List<Request> requests = new CopyOnWriteArrayList<Request>();
	public volatile boolean deflateManifest;

	private AdServer(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The server on this port, started on first use. */
	public static synchronized AdServer start(int port) throws IOException
	{
		if (running == null)
			running = new AdServer(port);
		return running;
	}

	public String base()
	{
		return base;
	}

	public List<Request> requests()
	{
		return new ArrayList<Request>(requests);
	}

	public void clear()
	{
		requests.clear();
		deflateManifest = false;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
		String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
		requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), ifNoneMatch, body));
		try
		{
			if (path.startsWith("/manifest/"))
			{
				String manifest = manifest(path.substring("/manifest/".length()));
				String etag = "\"" + sha1(manifest) + "\"";
				exchange.getResponseHeaders().set("ETag", etag);
				exchange.getResponseHeaders().set("X-Client-IP", exchange.getRemoteAddress().getAddress().getHostAddress());
				byte[] answer = manifest.getBytes(StandardCharsets.UTF_8);
				if (deflateManifest)
				{
					ByteArrayOutputStream deflated = new ByteArrayOutputStream();
					DeflaterOutputStream out = new DeflaterOutputStream(deflated);
					out.write(answer);
					out.close();
					answer = deflated.toByteArray();
					exchange.getResponseHeaders().set("Content-Encoding", "deflate");
				}
				if (etag.equals(ifNoneMatch))
					send(exchange, 304, null);
				else
					send(exchange, 200, answer);
				return;
			}
			byte[] file = data(path.substring(1));
			if (file != null)
				send(exchange, 200, file);
			else
				send(exchange, path.startsWith("/track/") ? 204 : 404, null);
		}
		catch (Exception e)
		{
			send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private String manifest(String appId) throws Exception
	{
		JSONObject manifest = new JSONObject(new String(data("manifest.json"), StandardCharsets.UTF_8));
		byte[] app = appId.matches("[A-Za-z0-9_-]+") ? data("apps/" + appId + ".json") : null;
		if (app != null)
		{
			JSONObject overlay = new JSONObject(new String(app, StandardCharsets.UTF_8));
			Iterator<String> keys = overlay.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				manifest.put(key, overlay.get(key));
			}
		}
		return manifest.toString();
	}

	/** The data file at this path, text files with {{base}} filled in, or null. */
	private byte[] data(String name) throws IOException
	{
		if (name.isEmpty() || name.contains(".."))
			return null;
		InputStream in = AdServer.class.getResourceAsStream("/adserver/" + name);
		if (in == null)
			return null;
		byte[] bytes = readAll(in);
		if (name.matches(".*\\.(json|html|xml|js|css)"))
			bytes = new String(bytes, StandardCharsets.UTF_8).replace("{{base}}", base).getBytes(StandardCharsets.UTF_8);
		return bytes;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; )
			out.write(buf, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static String sha1(String text) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
