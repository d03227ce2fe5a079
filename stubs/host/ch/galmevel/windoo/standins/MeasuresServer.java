// Stands in for the measures server (url_server): a small HTTP server on this machine that keeps
// the measures and photos it is sent and answers from them.
//   POST url_api                 {"measurement": {...}, "version_app", "version_os", "picture"}
//                                -> {"measurement": {..., "id": N}}
//   GET  url_api<token>.json     -> {"measurements": [...]}
//   GET  uploads/<abc>/<guid>    -> the photo received for that measure
package ch.galmevel.windoo.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeasuresServer {
	// Every key Measure.fromJson reads; a measure sent without one keeps it as null
	private static final String[] KEYS = { "accuracy", "speed", "latitude", "longitude", "altitude", "nickname",
			"orientation", "pictureGuid", "created_at", "wind", "temperature", "humidity", "pressure", "timezone" };

	private static final String JSON = "application/json; charset=utf-8";

	private final HttpServer server;
	private final List<JSONObject> measures = new ArrayList<JSONObject>();
	private final Map<String, byte[]> photos = new HashMap<String, byte[]>();

	/** @param url: the server's address, url_server */
	public MeasuresServer(String url) throws IOException {
		URI uri = URI.create(url);
		server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
		server.createContext(uri.getPath() + "api/measurements/", this::measurements);
		server.createContext(uri.getPath() + "uploads/", this::uploads);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Keeps a measure as sent by the app (toJson's keys) and its photo; returns it with its id. */
	public synchronized JSONObject store(JSONObject sent, byte[] photo) throws Exception {
		JSONObject m = new JSONObject(sent.toString());
		m.put("created_at", m.remove("createdAt"));
		for (String key : KEYS) {
			if (!m.has(key)) {
				m.put(key, JSONObject.NULL);
			}
		}
		m.put("id", measures.size() + 1);
		measures.add(m);
		if (photo != null && m.opt("pictureGuid") instanceof String) {
			String guid = m.getString("pictureGuid");
			photos.put(guid.substring(0, 3) + "/" + guid, photo);
		}
		return m;
	}

	public synchronized List<JSONObject> getMeasures() {
		return new ArrayList<JSONObject>(measures);
	}

	private void measurements(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (ex.getRequestMethod().equals("POST")) {
				JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				JSONObject sent = body.optJSONObject("measurement");
				if (sent == null) {
					answer(ex, 422, JSON, "{\"error\": \"no measurement\"}".getBytes(StandardCharsets.UTF_8));
					return;
				}
				sent.put("version_app", body.opt("version_app"));
				sent.put("version_os", body.opt("version_os"));
				String picture = body.optString("picture", null);
				JSONObject m = store(sent, picture == null ? null : Base64.getDecoder().decode(picture));
				answer(ex, 201, JSON, new JSONObject().put("measurement", m).toString().getBytes(StandardCharsets.UTF_8));
			} else if (ex.getRequestMethod().equals("GET") && path.endsWith(".json")) {
				JSONArray list = new JSONArray(getMeasures());
				answer(ex, 200, JSON, new JSONObject().put("measurements", list).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				answer(ex, 404, JSON, new byte[0]);
			}
		} catch (Exception e) {
			answer(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void uploads(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
		byte[] photo;
		synchronized (this) {
			photo = photos.get(path);
		}
		answer(ex, photo == null ? 404 : 200, "image/png", photo == null ? new byte[0] : photo);
	}

	private void answer(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
