package gridserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static gridserver.GridState.arr;
import static gridserver.GridState.obj;
import static gridserver.GridState.text;

/**
 * Stand-in for the Grid backend, for the tests and the start class: the Phoenix Channels socket at
 * /socket/websocket (JSON frames, object or array form) and an HTTP server for chat files and
 * avatars, both on localhost. Users and their data come from grid-data.json; all state lives in
 * memory and every reply is computed from it and from what the clients pushed. It carries no
 * media. Run it alone with main(), or in-process with GridServer.start(0).
 */
public final class GridServer {

    static final String HOST = "localhost";
    static final String SOCKET_PATH = "/socket/websocket";
    static final long JOIN_PUSH_DELAY_MS = 50;
    /**
     * Frames reach the client after a network-like delay, in order. The client relies on one: it
     * stores a new login while the joins it sends after the first two travel, and the chat-management
     * join reply reads that stored login.
     */
    static final long WIRE_DELAY_MS = 30;
    static final long MANAGE_JOIN_DELAY_MS = 250;

    static final String AUTH = "Summa.IAM.Api.Authenticate";
    static final String SETTINGS = "Summa.User.Api.Settings";
    static final String SOPHO = "Summa.Switch.Api.Sopho";
    static final String MAPPING = "Summa.Switch.Api.Mapping";
    static final String ALERTER = "Summa.Switch.Api.Alerter";
    static final String ROSTER = "Summa.Contact.Api.Roster.Coligo";
    static final String PRESENCE = "Summa.User.Api.Presence";
    static final String PHONEBOOK = "Summa.Contact.Api.Phonebook";
    static final String AVATAR = "Summa.User.Api.Avatar";
    static final String PROFILE = "Summa.Contact.Api.Roster.Profile";
    static final String CALL_HISTORY = "Summa.Pbx.Api.CallHistory";
    static final String NOTIFICATION = "Summa.User.Api.Notification";
    static final String REACH = "Summa.Reach.Api";
    static final String DRIVE = "Summa.User.Api.Drive";
    static final String MANAGE = "Summa.Meeting.Api.Manage";
    static final String ROOM = "Summa.Meeting.Api.Room";
    static final String CONFERENCE = "Summa.Meeting.Api.Conference";

    private final String tag = "GridServer";
    final Object lock = new Object();
    final GridState state;
    final Book roster;
    final Book phonebook;
    final Chats chats;
    final Calls calls;
    private final List<Session> sessions = new ArrayList<>();
    private final List<Object[]> outbox = new ArrayList<>();
    private final Map<String, String> avatarTokens = new HashMap<>();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final SocketServer socketServer;
    private final HttpServer httpServer;
    private final ExecutorService httpExecutor;
    private final ScheduledExecutorService delayer;
    private final ScheduledExecutorService wire;

    /**
     * One open socket. A socket with wrong credentials stays open, but every join on it is refused.
     */
    static final class Session {
        final int id;
        final WebSocket conn;
        final GridState.User user;
        final String refusalCode;
        final String refusalDescription;
        final String deviceId;
        final Map<String, String> joins = new HashMap<>();
        final Map<String, Integer> versions = new HashMap<>();
        final List<String> held = new ArrayList<>();
        boolean holding;
        boolean arrays;
        boolean signedIn;
        String roomId;
        boolean roomStarted;

        Session(int id, WebSocket conn, GridState.User user, String refusalCode, String refusalDescription, String deviceId) {
            this.id = id;
            this.conn = conn;
            this.user = user;
            this.refusalCode = refusalCode;
            this.refusalDescription = refusalDescription;
            this.deviceId = deviceId;
        }

        boolean joined(String topic) {
            return joins.containsKey(topic);
        }

        int nextVersion(String key) {
            Integer version = versions.get(key);
            int next = version == null ? 1 : version + 1;
            versions.put(key, next);
            return next;
        }
    }

    /**
     * An error reply: {"status":"error","response":{"code":…,"description":…}}.
     */
    static final class Refusal extends RuntimeException {
        final String code;

        Refusal(String code, String description) {
            super(description);
            this.code = code;
        }

        ObjectNode toJson() {
            return obj("code", code, "description", getMessage());
        }
    }

    private GridServer(GridState state, int port, int httpPort) throws IOException {
        this.state = state;
        roster = Book.roster(this);
        phonebook = Book.phonebook(this);
        chats = new Chats(this);
        calls = new Calls(this);
        InetAddress host = InetAddress.getByName(HOST);
        httpServer = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        httpServer.createContext("/avatars/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleAvatar(exchange);
            }
        });
        httpServer.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleFile(exchange);
            }
        });
        httpExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "grid-server-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        httpServer.setExecutor(httpExecutor);
        delayer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "grid-server-delay");
                thread.setDaemon(true);
                return thread;
            }
        });
        wire = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "grid-server-wire");
                thread.setDaemon(true);
                return thread;
            }
        });
        socketServer = new SocketServer(new InetSocketAddress(host, port));
    }

    /**
     * Starts both servers on localhost; port 0 picks a free port. The HTTP server gets a free
     * port too.
     */
    public static GridServer start(int port) throws IOException {
        return start(port, 0);
    }

    public static GridServer start(int port, int httpPort) throws IOException {
        GridServer server = new GridServer(GridState.load(), port, httpPort);
        server.httpServer.start();
        server.socketServer.setReuseAddr(true);
        server.socketServer.setDaemon(true);
        // The Phoenix heartbeat keeps the socket alive; the library's own check runs on a clock
        // that a Robolectric sandbox may fake.
        server.socketServer.setConnectionLostTimeout(0);
        server.socketServer.start();
        try {
            if (!server.socketServer.started.await(10, TimeUnit.SECONDS) || server.socketServer.startError != null) {
                server.stop();
                throw new IOException("Socket server did not start", server.socketServer.startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        server.log("listening: ws://" + HOST + ":" + server.port() + SOCKET_PATH + ", http://" + HOST + ":" + server.httpPort() + "/");
        return server;
    }

    public int port() {
        return socketServer.getPort();
    }

    public int httpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        try {
            socketServer.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        httpServer.stop(0);
        httpExecutor.shutdownNow();
        delayer.shutdownNow();
        wire.shutdownNow();
    }

    /**
     * Changes one setting of a user in the running state, as an administrator would, and pushes
     * it to the user's signed-in sessions; e.g. ("anna", "coligo_mobile", "with_softphone").
     */
    public void setUserSetting(String username, String key, String value) {
        synchronized (lock) {
            GridState.User user = state.byUsername(username);
            if (user == null) {
                throw new IllegalArgumentException("No such user: " + username);
            }
            setSetting(user, key, value);
            flush();
        }
    }

    /**
     * Whether the user has a session signed in on the Authenticate channel (not logged out).
     */
    public boolean isSignedIn(String username) {
        synchronized (lock) {
            GridState.User user = state.byUsername(username);
            if (user != null) {
                for (Session session : user.sessions) {
                    if (session.signedIn) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Whether the user has a push subscription for the service ("call", "chat").
     */
    public boolean isSubscribed(String username, String service) {
        synchronized (lock) {
            GridState.User user = state.byUsername(username);
            return user != null && user.subscriptions.containsKey(service);
        }
    }

    public String userSetting(String username, String key) {
        synchronized (lock) {
            GridState.User user = state.byUsername(username);
            return user == null ? null : user.setting(key);
        }
    }

    /**
     * Whether a session of the user has the topic joined, e.g. ("anna", "Summa.Switch.Api.Sopho").
     */
    public boolean joined(String username, String topic) {
        synchronized (lock) {
            GridState.User user = state.byUsername(username);
            for (Session session : user == null ? new ArrayList<Session>() : user.sessions) {
                if (session.joined(topic)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Runs the server alone: java gridserver.GridServer [port [httpPort]].
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 4000;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : (port == 0 ? 0 : port + 1);
        final GridServer server = start(port, httpPort);
        System.out.println("Grid stand-in: socket port " + server.port() + ", http port " + server.httpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                server.stop();
            }
        }));
        Thread.currentThread().join();
    }

    void log(String message) {
        System.out.println(tag + ": " + message);
    }

    // ---------------------------------------------------------------- socket

    private final class SocketServer extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);
        volatile Exception startError;

        SocketServer(InetSocketAddress address) {
            super(address);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            String path = request.getResourceDescriptor().split("\\?")[0];
            if (!SOCKET_PATH.equals(path) && !(SOCKET_PATH + "/").equals(path)) {
                throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "No socket at " + path);
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Map<String, String> query = query(handshake.getResourceDescriptor());
            synchronized (lock) {
                Session session = authenticate(conn, query);
                conn.setAttachment(session);
                sessions.add(session);
                if (session.user != null) {
                    session.user.sessions.add(session);
                }
                log("open #" + session.id + " " + (session.user != null ? session.user.username : "refused: " + session.refusalDescription)
                        + " (device " + session.deviceId + ")");
            }
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Session session = conn.getAttachment();
            if (session == null) {
                return;
            }
            synchronized (lock) {
                sessions.remove(session);
                log("close #" + session.id);
                if (session.user != null) {
                    calls.sessionClosed(session);
                    session.user.sessions.remove(session);
                    session.signedIn = false;
                    session.joins.clear();
                    presenceChanged(session.user);
                }
                flush();
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            Session session = conn.getAttachment();
            if (session != null) {
                onFrame(session, message, false);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null && started.getCount() > 0) {
                startError = ex;
                started.countDown();
            }
            log("socket error: " + ex);
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> result = new HashMap<>();
        int index = resource.indexOf('?');
        if (index < 0) {
            return result;
        }
        for (String pair : resource.substring(index + 1).split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Checks the query credentials: username and password, or a token this server handed out.
     */
    private Session authenticate(WebSocket conn, Map<String, String> query) {
        int id = sessionIds.incrementAndGet();
        String deviceId = query.get("device_id");
        String token = query.get("token");
        if (token != null) {
            String userId = state.externalTokens.get(token);
            if (userId == null) {
                return new Session(id, conn, null, "YFZ01007", "Token is not valid.", deviceId);
            }
            return new Session(id, conn, state.users.get(userId), null, null, deviceId);
        }
        GridState.User user = state.byUsername(query.get("username"));
        String password = query.get("password");
        if (user == null || password == null || !user.password.equals(password)) {
            return new Session(id, conn, null, "10603", "Wrong credentials.", deviceId);
        }
        return new Session(id, conn, user, null, null, deviceId);
    }

    private void onFrame(final Session session, final String message, boolean delayed) {
        JsonNode frame;
        try {
            frame = GridState.JSON.readTree(message);
        } catch (IOException e) {
            log("bad frame from #" + session.id + ": " + message);
            return;
        }
        String joinRef;
        String ref;
        String topic;
        String event;
        JsonNode payload;
        if (frame.isArray()) {
            session.arrays = true;
            joinRef = frame.get(0).isNull() ? null : frame.get(0).asText();
            ref = frame.get(1).isNull() ? null : frame.get(1).asText();
            topic = frame.get(2).asText();
            event = frame.get(3).asText();
            payload = frame.get(4);
        } else {
            joinRef = text(frame, "join_ref");
            ref = text(frame, "ref");
            topic = text(frame, "topic");
            event = text(frame, "event");
            payload = frame.get("payload");
        }
        if (payload == null) {
            payload = NullNode.getInstance();
        }
        // The client saves the user id of the Manage join reply into the account that it stores
        // on a worker thread once the connection is up; a real backend answers this join well
        // after that, so the stand-in takes a moment too.
        if (MANAGE.equals(topic) && "phx_join".equals(event) && !delayed) {
            delayer.schedule(new Runnable() {
                @Override
                public void run() {
                    onFrame(session, message, true);
                }
            }, MANAGE_JOIN_DELAY_MS, TimeUnit.MILLISECONDS);
            return;
        }
        synchronized (lock) {
            int mark = outbox.size();
            String status = "ok";
            JsonNode response;
            try {
                response = handle(session, topic, event, payload, joinRef, ref);
            } catch (Refusal refusal) {
                status = "error";
                response = refusal.toJson();
                outbox.subList(mark, outbox.size()).clear();
            } catch (RuntimeException e) {
                status = "error";
                response = obj("code", "500", "description", "Server error: " + e);
                outbox.subList(mark, outbox.size()).clear();
                e.printStackTrace();
            }
            if (!"phoenix".equals(topic) || !"heartbeat".equals(event)) {
                log("#" + session.id + " " + topic + " " + event + " -> " + status);
            }
            if (ref != null && MANAGE.equals(topic) && "phx_join".equals(event)) {
                // The client stores its login on another thread once it is connected and reads it
                // back on this reply, so the reply comes a moment later, as over a network.
                hold(session);
                session.held.add(frame(session, joinRef, ref, topic, "phx_reply", obj("status", status, "response", response)));
            } else if (ref != null) {
                transmit(session, frame(session, joinRef, ref, topic, "phx_reply", obj("status", status, "response", response)));
            }
            if ("phx_join".equals(event) && "ok".equals(status)) {
                hold(session);
            }
            flush();
        }
    }

    private JsonNode handle(Session session, String topic, String event, JsonNode payload, String joinRef, String ref) {
        if ("phoenix".equals(topic)) {
            if ("heartbeat".equals(event)) {
                return obj();
            }
            throw new Refusal("unknown_event", "Unknown event " + event);
        }
        if ("phx_join".equals(event)) {
            if (session.user == null) {
                throw new Refusal(session.refusalCode, session.refusalDescription);
            }
            session.joins.put(topic, joinRef != null ? joinRef : ref);
            try {
                return join(session, topic, payload);
            } catch (RuntimeException e) {
                session.joins.remove(topic);
                throw e;
            }
        }
        // A frame of an earlier join of the same topic (e.g. the previous chat's Room) is stale.
        boolean stale = joinRef != null && session.joined(topic) && !joinRef.equals(session.joins.get(topic));
        if ("phx_leave".equals(event)) {
            if (!stale) {
                leave(session, topic);
            }
            return obj();
        }
        if (session.user == null || !session.joined(topic) || stale) {
            throw new Refusal("unmatched_topic", "unmatched topic");
        }
        return push(session, topic, event, payload);
    }

    private JsonNode join(Session session, String topic, JsonNode payload) {
        GridState.User user = session.user;
        switch (topic) {
            case AUTH:
                session.signedIn = true;
                presenceChanged(user);
                return obj("user_id", user.id);
            case SETTINGS:
                send(session, SETTINGS, "settings_list", user.settings.deepCopy());
                return obj();
            case SOPHO:
                return calls.joinSopho(session, payload);
            case MAPPING:
                return obj();
            case ALERTER:
                return calls.alerterSnapshot(user);
            case ROSTER:
                roster.sendFull(session);
                return obj();
            case PHONEBOOK:
                phonebook.sendFull(session);
                return obj();
            case CALL_HISTORY:
                send(session, CALL_HISTORY, "call_history", obj("call_history", user.callHistory.deepCopy()));
                return obj();
            case REACH:
                return obj("available_statuses", user.reach.path("available_statuses").deepCopy(),
                        "active_status", user.reach.get("active_status").deepCopy(),
                        "forwards", user.reach.path("forwards").deepCopy());
            case MANAGE:
                return chats.joinManage(session);
            case ROOM:
                return chats.joinRoom(session, payload);
            case CONFERENCE: {
                ArrayNode list = GridState.JSON.createArrayNode();
                if (user.conferenceCode != null) {
                    list.add(obj("code", user.conferenceCode));
                }
                return obj("conference_list", list);
            }
            case PRESENCE:
            case AVATAR:
            case PROFILE:
            case NOTIFICATION:
            case DRIVE:
                return obj();
            default:
                throw new Refusal("unmatched_topic", "unmatched topic");
        }
    }

    private void leave(Session session, String topic) {
        session.joins.remove(topic);
        if (session.user == null) {
            return;
        }
        if (AUTH.equals(topic)) {
            session.signedIn = false;
            presenceChanged(session.user);
        } else if (ROOM.equals(topic)) {
            session.roomId = null;
            session.roomStarted = false;
        } else if (SOPHO.equals(topic)) {
            calls.sessionClosed(session);
        }
    }

    private JsonNode push(Session session, String topic, String event, JsonNode payload) {
        GridState.User user = session.user;
        switch (topic) {
            case AUTH:
                if ("logout".equals(event)) {
                    session.signedIn = false;
                    presenceChanged(user);
                    return obj();
                }
                if ("generate_external_token".equals(event)) {
                    String token = GridState.uuid().replace("-", "");
                    state.externalTokens.put(token, user.id);
                    return obj("token", token);
                }
                break;
            case SETTINGS:
                if ("settings_update".equals(event)) {
                    return updateSettings(user, payload);
                }
                break;
            case SOPHO:
                return calls.sophoPush(session, event, payload);
            case ALERTER:
                return calls.alerterPush(session, event, payload);
            case ROSTER:
                return roster.push(session, event, payload);
            case PHONEBOOK:
                return phonebook.push(session, event, payload);
            case AVATAR:
                return avatarPush(user, event);
            case PROFILE:
                return profilePush(user, event, payload);
            case NOTIFICATION:
                if ("subscribe".equals(event) && text(payload, "service") != null) {
                    user.subscriptions.put(text(payload, "service"), payload.deepCopy());
                    return obj();
                }
                if ("unsubscribe".equals(event) && text(payload, "service") != null) {
                    user.subscriptions.remove(text(payload, "service"));
                    return obj();
                }
                throw new Refusal("400", "A subscription needs a service");
            case REACH:
                return reachPush(user, event, payload);
            case DRIVE:
                return chats.drivePush(session, event, payload);
            case MANAGE:
                return chats.managePush(session, event, payload);
            case ROOM:
                return chats.roomPush(session, event, payload);
            default:
                break;
        }
        throw new Refusal("unknown_event", "Unknown event " + event + " on " + topic);
    }

    // ---------------------------------------------------------------- delivery

    String frame(Session session, String joinRef, String ref, String topic, String event, JsonNode payload) {
        if (session.arrays) {
            ArrayNode array = GridState.JSON.createArrayNode();
            array.add(joinRef);
            array.add(ref);
            array.add(topic);
            array.add(event);
            array.add(payload);
            return array.toString();
        }
        ObjectNode object = obj("topic", topic, "event", event, "payload", payload, "ref", ref);
        object.put("join_ref", joinRef);
        return object.toString();
    }

    /**
     * Queues a server push to one session on one topic; it goes out after the reply being
     * computed, and only while the session has the topic joined.
     */
    void send(Session session, String topic, String event, JsonNode payload) {
        if (session.joined(topic)) {
            outbox.add(new Object[]{session, topic, event, payload});
        }
    }

    void sendToUser(GridState.User user, String topic, String event, JsonNode payload) {
        for (Session session : user.sessions) {
            send(session, topic, event, payload.deepCopy());
        }
    }

    List<Session> sessions() {
        return sessions;
    }

    /**
     * The client binds a channel's data handlers only when it has processed the join reply,
     * sometimes on another thread, so pushes that follow a join wait a moment; they keep their
     * order, and replies are not held.
     */
    private void hold(final Session session) {
        if (session.holding) {
            return;
        }
        session.holding = true;
        delayer.schedule(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    session.holding = false;
                    for (String text : session.held) {
                        transmit(session, text);
                    }
                    session.held.clear();
                }
            }
        }, JOIN_PUSH_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void write(Session session, String text) {
        if (session.holding) {
            session.held.add(text);
        } else {
            transmit(session, text);
        }
    }

    private void transmit(final Session session, final String text) {
        wire.schedule(new Runnable() {
            @Override
            public void run() {
                if (session.conn.isOpen()) {
                    try {
                        session.conn.send(text);
                    } catch (RuntimeException e) {
                        log("send to #" + session.id + " failed: " + e);
                    }
                }
            }
        }, WIRE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    void flush() {
        List<Object[]> pending = new ArrayList<>(outbox);
        outbox.clear();
        for (Object[] item : pending) {
            Session session = (Session) item[0];
            String topic = (String) item[1];
            if (session.joined(topic)) {
                write(session, frame(session, session.joins.get(topic), null, topic, (String) item[2], (JsonNode) item[3]));
            }
        }
    }

    // ---------------------------------------------------------------- settings, presence, reach

    private JsonNode updateSettings(GridState.User user, JsonNode payload) {
        if (payload == null || !payload.isObject() || payload.size() == 0) {
            throw new Refusal("400", "Nothing to update");
        }
        for (String key : GridState.fieldNames(payload)) {
            JsonNode value = payload.get(key);
            if (!"presence_hide".equals(key) && !"job_title".equals(key)) {
                throw new Refusal("403", "The setting " + key + " cannot be changed here");
            }
            if (!value.isTextual()) {
                throw new Refusal("400", "Settings values are strings");
            }
            if ("presence_hide".equals(key) && !"yes".equals(value.asText()) && !"no".equals(value.asText())) {
                throw new Refusal("400", "presence_hide is yes or no");
            }
        }
        for (String key : GridState.fieldNames(payload)) {
            setSetting(user, key, payload.get(key).asText());
        }
        return obj();
    }

    /**
     * Stores a setting and pushes it as settings_diff to every session of the user; settings that
     * others see go on to the roster.
     */
    void setSetting(GridState.User user, String key, String value) {
        String old = user.setting(key);
        if (value == null ? old == null : value.equals(old)) {
            return;
        }
        ObjectNode diff = GridState.JSON.createObjectNode();
        if (value == null) {
            user.settings.remove(key);
            diff.set("removed", arr((Object) arr(key)));
        } else {
            user.settings.put(key, value);
            diff.set(old == null ? "added" : "updated", arr(obj("path", arr(key), "value", value)));
        }
        sendToUser(user, SETTINGS, "settings_diff", diff);
        if ("displayname".equals(key) || "job_title".equals(key) || "avatar".equals(key) || "extension".equals(key)) {
            roster.itemChanged(user.id, key, old, value);
        } else if ("softphone_endpoint".equals(key)) {
            roster.itemChanged(user.id, "identity", old, value);
        } else if ("presence_hide".equals(key)) {
            presenceChanged(user);
        }
    }

    /**
     * Recomputes what others see of the user and, on a change, tells every roster.
     */
    void presenceChanged(GridState.User user) {
        String presence = user.computePresence();
        if (presence.equals(user.presence)) {
            return;
        }
        String old = user.presence;
        user.presence = presence;
        roster.presenceChanged(user, old);
    }

    private JsonNode reachPush(GridState.User user, String event, JsonNode payload) {
        String active = user.activeStatus();
        if ("set_override".equals(event)) {
            String name = text(payload, "name");
            boolean known = false;
            for (JsonNode status : user.reach.path("available_statuses")) {
                known |= status.asText().equals(name);
            }
            if (!known) {
                throw new Refusal("404", "Unknown status " + name);
            }
            user.reach.put("active_status", name);
            sendToUser(user, REACH, "status_start", obj("name", name));
            roster.itemChanged(user.id, "presence_message", active == null ? "" : active, name);
            return obj();
        }
        if ("unset_override".equals(event)) {
            if (active != null) {
                user.reach.set("active_status", NullNode.getInstance());
                sendToUser(user, REACH, "status_stop", obj("name", active));
                roster.itemChanged(user.id, "presence_message", active, "");
            }
            return obj();
        }
        throw new Refusal("unknown_event", "Unknown event " + event);
    }

    // ---------------------------------------------------------------- profile and avatar

    private JsonNode profilePush(GridState.User user, String event, JsonNode payload) {
        if ("get_profile".equals(event)) {
            String userId = text(payload, "user_id");
            GridState.User subject = userId == null ? user : state.users.get(userId);
            if (subject == null) {
                throw new Refusal("404", "No such user");
            }
            return obj("phone", subject.profile.path("phone").isMissingNode() ? "[]" : subject.profile.get("phone").toString(),
                    "email", subject.profile.path("email").isMissingNode() ? "[]" : subject.profile.get("email").toString(),
                    "jobTitle", subject.setting("job_title"),
                    "company", text(subject.profile, "company") != null ? text(subject.profile, "company") : state.company,
                    "avatar", subject.setting("avatar"));
        }
        if ("set_profile".equals(event)) {
            Map<String, JsonNode> parsed = new HashMap<>();
            for (String key : new String[]{"phone", "email"}) {
                String value = text(payload, key);
                if (value == null || "null".equals(value)) {
                    continue;
                }
                try {
                    JsonNode list = GridState.JSON.readTree(value);
                    if (!list.isArray()) {
                        throw new Refusal("400", key + " must be a JSON list");
                    }
                    parsed.put(key, list);
                } catch (IOException e) {
                    throw new Refusal("400", key + " must be a JSON list");
                }
            }
            for (Map.Entry<String, JsonNode> entry : parsed.entrySet()) {
                user.profile.set(entry.getKey(), entry.getValue());
            }
            return obj();
        }
        throw new Refusal("unknown_event", "Unknown event " + event);
    }

    private JsonNode avatarPush(GridState.User user, String event) {
        switch (event) {
            case "get_avatar_download_link":
                return obj("link", obj("protocol", "http", "address", HOST, "port", String.valueOf(httpPort()), "path", "/avatars/"));
            case "get_avatar_upload_link": {
                String token = GridState.uuid();
                avatarTokens.put(token, user.id);
                return obj("link", obj("protocol", "http", "address", HOST, "port", String.valueOf(httpPort()),
                        "path", "avatars/upload", "token", token));
            }
            case "avatar_delete":
                if (user.setting("avatar") == null) {
                    throw new Refusal("404", "There is no avatar to delete");
                }
                setSetting(user, "avatar", null);
                return obj();
            default:
                throw new Refusal("unknown_event", "Unknown event " + event);
        }
    }

    // ---------------------------------------------------------------- http

    private void handleAvatar(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals("/avatars/upload") && ("POST".equals(method) || "PUT".equals(method))) {
                String token = query(exchange.getRequestURI().toString()).get("token");
                Multipart.Part part = Multipart.file(exchange.getRequestHeaders().getFirst("Content-Type"), readBody(exchange));
                String name;
                synchronized (lock) {
                    String userId = token == null ? null : avatarTokens.remove(token);
                    if (userId == null || part == null || part.data.length == 0) {
                        respond(exchange, 400, "text/plain", "Upload needs a valid token and a file".getBytes(StandardCharsets.UTF_8), null);
                        return;
                    }
                    GridState.User user = state.users.get(userId);
                    String extension = part.contentType != null && part.contentType.contains("jpeg") ? ".jpg" : ".png";
                    name = user.username + "-" + Long.toString(GridState.millis(), 36) + extension;
                    state.avatars.put(name, part.data);
                    setSetting(user, "avatar", name);
                    flush();
                }
                respond(exchange, 200, "application/json", obj("avatar", name).toString().getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            if ("GET".equals(method)) {
                String name = path.substring("/avatars/".length());
                byte[] image;
                synchronized (lock) {
                    image = state.avatars.get(name);
                }
                if (image != null) {
                    respond(exchange, 200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", image, null);
                    return;
                }
            }
            respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), null);
        } catch (RuntimeException e) {
            respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.startsWith("/files/upload/") && ("POST".equals(method) || "PUT".equals(method))) {
                String token = path.substring("/files/upload/".length());
                byte[] body = readBody(exchange);
                Multipart.Part part = Multipart.file(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                boolean stored;
                synchronized (lock) {
                    stored = part != null && chats.storeUpload(token, part.filename, part.contentType, part.data);
                }
                respond(exchange, stored ? 200 : 400, "application/json",
                        obj("stored", stored).toString().getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            if (path.startsWith("/files/download/") && "GET".equals(method)) {
                Chats.StoredFile file;
                synchronized (lock) {
                    file = chats.download(path.substring("/files/download/".length()));
                }
                if (file != null) {
                    respond(exchange, 200, file.mime != null ? file.mime : "application/octet-stream", file.data,
                            "attachment; filename=\"" + file.name + "\"");
                    return;
                }
            }
            respond(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8), null);
        } catch (RuntimeException e) {
            respond(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String contentType, byte[] body, String disposition) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if (disposition != null) {
            exchange.getResponseHeaders().set("Content-Disposition", disposition);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * Reads the part named "file" of a multipart/form-data body; a body of another type is taken
     * whole as the file.
     */
    static final class Multipart {
        static final class Part {
            final String filename;
            final String contentType;
            final byte[] data;

            Part(String filename, String contentType, byte[] data) {
                this.filename = filename;
                this.contentType = contentType;
                this.data = data;
            }
        }

        static Part file(String contentType, byte[] body) {
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
                return new Part("upload", contentType, body);
            }
            String boundary = null;
            for (String param : contentType.split(";")) {
                String trimmed = param.trim();
                if (trimmed.toLowerCase().startsWith("boundary=")) {
                    boundary = trimmed.substring("boundary=".length()).replace("\"", "");
                }
            }
            if (boundary == null) {
                return null;
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersStart = start + delimiter.length + 2;
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
                int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersStart);
                if (headersEnd < 0 || next < 0 || headersEnd > next) {
                    return null;
                }
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                String name = null;
                String filename = null;
                String type = null;
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        name = parameter(line, "name");
                        filename = parameter(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring("content-type:".length()).trim();
                    }
                }
                if ("file".equals(name)) {
                    byte[] data = new byte[next - headersEnd - 4];
                    System.arraycopy(body, headersEnd + 4, data, 0, data.length);
                    return new Part(filename != null ? filename : "upload", type, data);
                }
                start = next + 2;
            }
            return null;
        }

        private static String parameter(String header, String key) {
            for (String param : header.split(";")) {
                String trimmed = param.trim();
                if (trimmed.startsWith(key + "=")) {
                    return trimmed.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
