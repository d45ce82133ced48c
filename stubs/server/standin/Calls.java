/*
 * Stand-in for the call room server (https://calls.example:8081 and https://call-host.example:8081, one
 * server under both names), written from the app's room client (webrtc/AppRTCClient):
 *   POST /join/ROOM                -> {"result":"SUCCESS","params":{"client_id","is_initiator","messages","ice_servers"}}
 *                                     ("FULL" when two are in the room already)
 *   POST /message/ROOM/CLIENT      body: one message, kept for the other side of the room
 *   GET  /messages/ROOM/CLIENT     -> {"result":"SUCCESS","messages":[..]}: the other side's messages not fetched yet
 *   POST /leave/ROOM/CLIENT
 * The first in a room is the initiator; messages sent before the other side joins come with its join.
 * Each room's events go to <state folder>/calls-ROOM.txt (join CLIENT, message CLIENT TYPE, leave CLIENT).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Calls {
	/** A room: its clients, each with the messages waiting for it, and messages waiting for the next to join. */
	static class Room {
		final Map<String, List<String>> inboxes = new LinkedHashMap<>();
		final List<String> waiting = new ArrayList<>();
	}

	static final Map<String, Room> rooms = new HashMap<>();
	static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"(\\w+)\"");

	static void register() throws IOException {
		for (String host : new String[]{"calls.example", "call-host.example"})
			StandIn.route(host, "/", Calls::handle);
		StandIn.serve(8081);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String body = new String(StandIn.body(exchange), StandardCharsets.UTF_8);
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String action = path[0];
		String roomId = path.length > 1 ? path[1] : "";
		String client = path.length > 2 ? path[2] : "";
		String reply;
		synchronized (rooms) {
			Room room = rooms.get(roomId);
			if (action.equals("join") && path.length == 2) {
				if (room == null)
					rooms.put(roomId, room = new Room());
				if (room.inboxes.size() >= 2) {
					reply = "{\"result\":\"FULL\"}";
				} else {
					client = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
					boolean initiator = room.inboxes.isEmpty();
					room.inboxes.put(client, new ArrayList<>());
					reply = "{\"result\":\"SUCCESS\",\"params\":{\"client_id\":\"" + client + "\",\"is_initiator\":\"" + initiator
							+ "\",\"messages\":[" + String.join(",", room.waiting) + "],\"ice_servers\":[]}}";
					room.waiting.clear();
					log(roomId, "join " + client);
				}
			} else if (room == null || !room.inboxes.containsKey(client) || path.length != 3) {
				StandIn.reply(exchange, 404, "no such room or client");
				return;
			} else if (action.equals("message") && exchange.getRequestMethod().equals("POST")) {
				boolean delivered = false;
				for (Map.Entry<String, List<String>> other : room.inboxes.entrySet())
					if (!other.getKey().equals(client)) {
						other.getValue().add(body);
						delivered = true;
					}
				if (!delivered)
					room.waiting.add(body);
				reply = "{\"result\":\"SUCCESS\"}";
				Matcher type = TYPE.matcher(body);
				log(roomId, "message " + client + " " + (type.find() ? type.group(1) : "?"));
			} else if (action.equals("messages")) {
				List<String> inbox = room.inboxes.get(client);
				reply = "{\"result\":\"SUCCESS\",\"messages\":[" + String.join(",", inbox) + "]}";
				inbox.clear();
			} else if (action.equals("leave") && exchange.getRequestMethod().equals("POST")) {
				room.inboxes.remove(client);
				if (room.inboxes.isEmpty())
					rooms.remove(roomId);
				reply = "{\"result\":\"SUCCESS\"}";
				log(roomId, "leave " + client);
			} else {
				StandIn.reply(exchange, 404, "no such endpoint");
				return;
			}
		}
		StandIn.reply(exchange, 200, reply);
	}

	static void log(String roomId, String line) throws IOException {
		Files.write(new File(StandIn.dir, "calls-" + roomId + ".txt").toPath(), (line + "\n").getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}
}
