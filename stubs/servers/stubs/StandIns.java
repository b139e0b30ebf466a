// Stand-ins for the app's three servers, which cannot be had here: the REST server (the JDK's HTTP
// server), the languages socket.io server, and the signaling socket.io server with a stand-in
// interpreter peer (netty-socketio). Every answer is computed from the request and ../data.json.
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class StandIns {
	/** What reached the servers, a line each: a REST request's query, or a socket event and its value. */
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private static final ObjectMapper json = new ObjectMapper();
	private static final ArrayNode calls = json.createArrayNode();
	private static final List<String> emails = new ArrayList<>();
	private static final Map<String, ScheduledFuture<?>> ringing = new ConcurrentHashMap<>();
	private static final ScheduledExecutorService interpreters = Executors.newSingleThreadScheduledExecutor();
	private static JsonNode data;
	/** The language whose interpreter took the last call. */
	private static volatile JsonNode answered;

	/** Ports of the REST, languages and signaling servers. */
	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
	}

	public static void start(int restPort, int languagesPort, int signalingPort) throws IOException {
		data = json.readTree(new File("stubs/servers/data.json"));
		HttpServer rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
		rest.createContext("/flag.png", exchange -> reply(exchange, Files.readAllBytes(Paths.get("stubs/servers/flag.png"))));
		rest.createContext("/en/", exchange -> {
			received.add(exchange.getRequestURI().getRawQuery());
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] keyValue = pair.split("=", 2);
				query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
			}
			JsonNode answer = "com_videotranslation".equals(query.get("option"))
					? task(query, "http://" + exchange.getRequestHeaders().getFirst("Host")) : null;
			reply(exchange, answer == null ? null : json.writeValueAsBytes(answer));
		});
		rest.start();
		languages(socketServer(languagesPort));
		signaling(socketServer(signalingPort));
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private static JsonNode task(Map<String, String> query, String host) {
		String task = String.valueOf(query.get("task"));
		JsonNode user = find(data.get("users"), "user_id", query.get("userid"));
		switch (task) {
			case "getlanguageslist":
				ArrayNode languages = json.createArrayNode();
				for (JsonNode language : data.get("languages")) {
					languages.add(((ObjectNode) language.deepCopy()).remove(Arrays.asList("call", "cancel", "pair", "video", "online"))
							.put("icon", host + language.get("icon").asText()));
				}
				return languages;
			case "loginFromApp":
				user = find(data.get("users"), "login", query.get("login"));
				if (user == null || !user.get("password").asText().equals(query.get("password"))) {
					return json.createObjectNode().put("error", "wrong login or password");
				}
				return ((ObjectNode) user.deepCopy()).remove(Arrays.asList("login", "password"));
			case "queueEmail":
				emails.add(query.get("email"));
				return json.createObjectNode().put("queued", emails.size());
			case "chargeUser":
				JsonNode language = find(data.get("languages"), "language_id", query.get("pair_id"));
				if (user == null || !user.get("token").asText().equals(query.get("authToken")) || language == null) {
					return json.createObjectNode().put("error", "not charged");
				}
				return charge(user, language, Long.parseLong(query.get("time")), host);
			case "showHistory":
				ArrayNode history = json.createArrayNode();
				for (JsonNode call : calls) {
					if (call.get("user_id").asText().equals(query.get("userid"))) {
						history.add(call);
					}
				}
				return history;
			default:
				return null;
		}
	}

	/**
	 * A call's stats come every ten seconds with its running time: time 0 opens a new call, a later
	 * time moves the end of that user's last call in that language.
	 */
	private static synchronized JsonNode charge(JsonNode user, JsonNode language, long time, String host) {
		long now = System.currentTimeMillis() / 1000;
		ObjectNode call = null;
		for (JsonNode earlier : calls) {
			if (time > 0 && earlier.get("user_id").equals(user.get("user_id"))
					&& earlier.get("pair_id").asText().equals(language.get("language_id").asText())) {
				call = (ObjectNode) earlier;
			}
		}
		if (call == null) {
			call = calls.addObject().put("id", "" + calls.size()).put("user_id", user.get("user_id").asText())
					.put("pair_id", language.get("language_id").asText())
					.put("language1", language.get("pair").get(0).asText())
					.put("language2", language.get("pair").get(1).asText())
					.put("icon", host + language.get("icon").asText())
					.put("time_start", "" + (now - time));
		}
		return call.put("time_end", "" + (Long.parseLong(call.get("time_start").asText()) + time));
	}

	private static JsonNode find(JsonNode list, String key, String value) {
		for (JsonNode item : list) {
			if (item.get(key).asText().equals(value)) {
				return item;
			}
		}
		return null;
	}

	private static SocketIOServer socketServer(int port) {
		Configuration configuration = new Configuration();
		configuration.setHostname("127.0.0.1");
		configuration.setPort(port);
		return new SocketIOServer(configuration);
	}

	/**
	 * Each visitor hears at once who is online for each language; a call to a language with an
	 * interpreter online is answered once, after stubs.answerDelay ms, unless the caller cancels it first.
	 */
	private static void languages(SocketIOServer server) {
		server.addConnectListener(client -> {
			for (JsonNode language : data.get("languages")) {
				client.sendEvent(language.get("task").asText(), language.get("online"));
			}
		});
		server.addEventListener("switchRoom", String.class, (client, room, ack) -> client.joinRoom(room));
		server.addEventListener("getMyId", Object.class,
				(client, nothing, ack) -> client.sendEvent("id", client.getSessionId().toString()));
		server.addEventListener("call", String.class, (client, command, ack) -> {
			received.add("call " + command);
			JsonNode language = find(data.get("languages"), "call", command);
			String key = language == null ? null : client.getSessionId() + language.get("cancel").asText();
			if (language != null && language.get("online").size() > 0 && !ringing.containsKey(key)) {
				ringing.put(key, interpreters.schedule(() -> {
					ringing.remove(key);
					answered = language;
					client.sendEvent("gotAnswer", language.get("online").get(0).asText());
				}, Long.getLong("stubs.answerDelay", 3000), TimeUnit.MILLISECONDS));
			}
		});
		server.addEventListener("userCancelled", String.class, (client, command, ack) -> {
			received.add("userCancelled " + command);
			ScheduledFuture<?> call = ringing.remove(client.getSessionId() + command);
			if (call != null) {
				call.cancel(false);
			}
		});
		server.start();
	}

	/**
	 * Gives each client its id and relays messages between clients. The interpreter who took the
	 * last call is a peer too: a client ready to stream gets its init, and its offer an answer with
	 * the client's audio and, for a language with video, the client's video.
	 */
	private static void signaling(SocketIOServer server) {
		server.addConnectListener(client -> client.sendEvent("id", client.getSessionId().toString()));
		server.addEventListener("readyToStream", Map.class, (client, message, ack) -> {
			if (answered != null) {
				client.sendEvent("message", message(answered.get("online").get(0).asText(), "init", null));
			}
		});
		server.addEventListener("message", Map.class, (client, message, ack) -> {
			String to = (String) message.get("to");
			for (JsonNode language : data.get("languages")) {
				for (JsonNode interpreter : language.get("online")) {
					if (interpreter.asText().equals(to)) {
						if ("offer".equals(message.get("type"))) {
							client.sendEvent("message", message(to, "answer", answer(language, (Map<?, ?>) message.get("payload"))));
						}
						return;
					}
				}
			}
			SocketIOClient peer = to.matches("[-0-9a-f]{36}") ? server.getClient(UUID.fromString(to)) : null;
			if (peer != null) {
				peer.sendEvent("message", message(client.getSessionId().toString(), (String) message.get("type"),
						message.get("payload")));
			}
		});
		server.start();
	}

	/** The interpreter's answer takes the offer's audio, and its video where the language has video. */
	private static Map<String, Object> answer(JsonNode language, Map<?, ?> offer) {
		StringBuilder sdp = new StringBuilder();
		for (String line : ((String) offer.get("sdp")).split("\n")) {
			if (line.startsWith("m=audio") || line.startsWith("m=video") && language.get("video").asBoolean()) {
				sdp.append(line).append('\n');
			}
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("type", "answer");
		answer.put("sdp", sdp.toString());
		return answer;
	}

	private static Map<String, Object> message(String from, String type, Object payload) {
		Map<String, Object> message = new HashMap<>();
		message.put("from", from);
		message.put("type", type);
		message.put("payload", payload);
		return message;
	}
}
