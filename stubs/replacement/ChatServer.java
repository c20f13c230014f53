// Part of the shop's replacement servers, standing in for the chat server: socket.io v2 (Engine.IO v3,
// long-polling only) with the events ChatHelper uses - "join room" answered by "login" and told to the
// room as "user joined", "new message" stored and passed to the others in the room, "user left" on
// disconnect - and GET /messageList?roomId= answering a room's stored messages for the replay.
package replacement;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps every socket.io session and room in two maps guarded by this object's monitor: serve
 * passes each request to open, received or poll, which all synchronize here, and a packet reaches
 * a client only when queue adds it to that session's out list and notifyAll wakes the poll waiting
 * for up to ten seconds. A socket.io server drops silent clients on its own timers, but here sweep
 * removes them only when some later /socket.io request arrives.
 */
public class ChatServer extends LoopbackServer {
    /** How long a polling GET waits for packets before answering with a noop. */
    private static final long HOLD_MILLIS = 10000;
    private static final int PING_INTERVAL = 25000;
    private static final int PING_TIMEOUT = 60000;

    /** One connected client: the packets waiting for its next poll, and who it is once it joined a room. */
    private static class Session {
        final List<String> out = new ArrayList<>();
        boolean closed;
        long seen = System.currentTimeMillis();
        Room room;
        String userId = "";
        String username = "";
        String email = "";
    }

    private static class Room {
        final String id;
        final List<Session> members = new ArrayList<>();
        final JsonArray messages = new JsonArray();
        final long opened = System.currentTimeMillis();

        Room(String id) {
            this.id = id;
        }
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();

    public ChatServer(int port) {
        super(port);
    }

    @Override
    void closing() {
        for (Session s : sessions.values()) s.closed = true;
    }

    /** The address the app's chat setting takes. */
    public String address() {
        return "http://127.0.0.1:" + boundPort();
    }

    @Override
    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String answer;
        String type = "text/plain; charset=UTF-8";
        if (path.equals("/messageList")) {
            answer = messageList(query.get("roomId"));
            type = "application/json; charset=UTF-8";
        } else if (path.startsWith("/socket.io")) {
            sweep();
            String sid = query.get("sid");
            if (sid == null) {
                answer = open();
            } else if ("POST".equals(ex.getRequestMethod())) {
                answer = received(sid, new String(Http.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)) ? "ok" : null;
            } else {
                answer = poll(sid);
            }
            if (answer == null) {
                Http.respond(ex, 400, "application/json", "{\"code\":1,\"message\":\"Session ID unknown\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        Http.respond(ex, 200, type, answer.getBytes(StandardCharsets.UTF_8));
    }

    private synchronized String messageList(String roomId) {
        Room room = rooms.get(roomId);
        return room == null ? "[]" : new Gson().toJson(room.messages);
    }

    /** A client gone without closing (no poll or ping for a ping interval and timeout) leaves its room. */
    private synchronized void sweep() {
        for (Map.Entry<String, Session> e : new ArrayList<>(sessions.entrySet())) {
            if (e.getValue().seen < System.currentTimeMillis() - PING_INTERVAL - PING_TIMEOUT) close(e.getKey(), e.getValue());
        }
    }

    /** Engine.IO handshake (no upgrades: the client stays on polling), then socket.io's connect of "/". */
    private synchronized String open() {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, new Session());
        JsonObject handshake = new JsonObject();
        handshake.addProperty("sid", sid);
        handshake.add("upgrades", new JsonArray());
        handshake.addProperty("pingInterval", PING_INTERVAL);
        handshake.addProperty("pingTimeout", PING_TIMEOUT);
        return payload(Arrays.asList("0" + handshake, "40"));
    }

    /** Waits for packets for the session; a noop when none came in time. */
    private synchronized String poll(String sid) {
        Session session = sessions.get(sid);
        if (session == null) return null;
        session.seen = System.currentTimeMillis();
        long end = System.currentTimeMillis() + HOLD_MILLIS;
        while (session.out.isEmpty() && !session.closed && System.currentTimeMillis() < end) {
            try {
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                return payload(Collections.singletonList("6"));
            }
        }
        session.seen = System.currentTimeMillis();
        if (session.out.isEmpty()) return payload(Collections.singletonList("6"));
        String answer = payload(session.out);
        session.out.clear();
        return answer;
    }

    /** Handles the packets of a posted payload ("<length>:<packet>" repeated). */
    private synchronized boolean received(String sid, String body) {
        Session session = sessions.get(sid);
        if (session == null) return false;
        session.seen = System.currentTimeMillis();
        int at = 0;
        while (at < body.length()) {
            int colon = body.indexOf(':', at);
            int length = Integer.parseInt(body.substring(at, colon));
            String packet = body.substring(colon + 1, colon + 1 + length);
            at = colon + 1 + length;
            if (packet.startsWith("2")) {
                queue(session, "3" + packet.substring(1));
            } else if (packet.startsWith("1") || packet.startsWith("41")) {
                close(sid, session);
            } else if (packet.startsWith("42")) {
                event(session, new JsonParser().parse(packet.substring(packet.indexOf('['))).getAsJsonArray());
            }
        }
        return true;
    }

    private void event(Session session, JsonArray args) {
        String name = args.get(0).getAsString();
        if (name.equals("join room")) {
            leave(session);
            String id = args.get(1).getAsString();
            Room room = rooms.get(id);
            if (room == null) rooms.put(id, room = new Room(id));
            session.room = room;
            session.userId = string(args, 2);
            session.username = string(args, 3);
            session.email = string(args, 4);
            room.members.add(session);
            JsonObject login = new JsonObject();
            login.addProperty("numUsers", room.members.size());
            emit(session, "login", login);
            // A reconnect (firstConnect false) rejoins without telling the room again.
            if (args.size() < 6 || args.get(5).getAsBoolean()) {
                JsonObject joined = new JsonObject();
                joined.addProperty("numUsers", room.members.size());
                joined.addProperty("email", session.email);
                joined.addProperty("username", session.username);
                toOthers(session, "user joined", joined);
            }
        } else if (name.equals("new message") && session.room != null) {
            String text = string(args, 1);
            JsonObject stored = new JsonObject();
            stored.addProperty("roomId", session.room.id);
            stored.addProperty("userId", session.userId);
            stored.addProperty("userName", session.username);
            stored.addProperty("userEmail", session.email);
            stored.addProperty("message", text);
            stored.addProperty("duration", System.currentTimeMillis() - session.room.opened);
            stored.addProperty("creation", System.currentTimeMillis() / 1000);
            session.room.messages.add(stored);
            JsonObject message = new JsonObject();
            message.addProperty("username", session.username);
            message.addProperty("email", session.email);
            message.addProperty("message", text);
            toOthers(session, "new message", message);
        }
    }

    private void close(String sid, Session session) {
        leave(session);
        session.closed = true;
        sessions.remove(sid);
        notifyAll();
    }

    private void leave(Session session) {
        Room room = session.room;
        if (room == null) return;
        room.members.remove(session);
        session.room = null;
        JsonObject left = new JsonObject();
        left.addProperty("numUsers", room.members.size());
        left.addProperty("username", session.username);
        for (Session other : room.members) emit(other, "user left", left);
    }

    private void toOthers(Session session, String event, JsonObject data) {
        for (Session other : session.room.members) {
            if (other != session) emit(other, event, data);
        }
    }

    private void emit(Session session, String event, JsonObject data) {
        JsonArray packet = new JsonArray();
        packet.add(event);
        packet.add(data);
        queue(session, "42" + packet);
    }

    private void queue(Session session, String packet) {
        session.out.add(packet);
        notifyAll();
    }

    private static String string(JsonArray args, int index) {
        JsonElement e = index < args.size() ? args.get(index) : null;
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String payload(List<String> packets) {
        StringBuilder b = new StringBuilder();
        for (String p : packets) b.append(p.length()).append(':').append(p);
        return b.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            try {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }
}
