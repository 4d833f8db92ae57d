package gridserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static gridserver.GridState.obj;
import static gridserver.GridState.text;

/**
 * Calls as a PBX would switch them, signalling only: the Sopho topic relays call, ringing, answer,
 * reject, bye, cancel, hold, unhold and media between the signed-in softphone sessions of caller
 * and callee (each leg has its own call_id), does blind (forward) and attended (join) transfers,
 * and rejects calls to numbers nobody can answer (404, 480, 486). The Alerter topic reports each
 * user's devices and call legs.
 */
final class Calls {

    static final class Leg {
        Call call;
        final GridState.User user;
        GridServer.Session session;
        final String callId;
        final String channelUuid = GridState.uuid();
        final boolean outgoing;
        final long start = GridState.millis();
        String state;
        String device;
        boolean heldByPeer;
        int ref;

        Leg(Call call, GridState.User user, GridServer.Session session, String callId, boolean outgoing, String state) {
            this.call = call;
            this.user = user;
            this.session = session;
            this.callId = callId;
            this.outgoing = outgoing;
            this.state = state;
        }
    }

    static final class Call {
        final String id = GridState.uuid();
        GridState.User callee;
        String calleeNumber;
        final String fromNumber;
        final String fromName;
        final boolean transfer;
        Leg a;
        Leg b;
        final List<Leg> ringing = new ArrayList<>();
        String offer;
        boolean ringingSent;
        final long started = GridState.millis();
        long answered;

        Call(GridState.User callee, String calleeNumber, String fromNumber, String fromName, boolean transfer) {
            this.callee = callee;
            this.calleeNumber = calleeNumber;
            this.fromNumber = fromNumber;
            this.fromName = fromName;
            this.transfer = transfer;
        }

        Leg peer(Leg leg) {
            return leg == a ? b : leg == b ? a : null;
        }
    }

    private final GridServer server;
    private final Map<String, Leg> legs = new LinkedHashMap<>();

    Calls(GridServer server) {
        this.server = server;
    }

    private static String key(GridServer.Session session, String callId) {
        return session.id + "/" + callId;
    }

    private Leg leg(GridServer.Session session, JsonNode payload) {
        Leg leg = legs.get(key(session, text(payload, "call_id")));
        if (leg == null) {
            throw new GridServer.Refusal("481", "Call/Transaction Does Not Exist");
        }
        return leg;
    }

    private void send(Leg leg, String event, ObjectNode payload) {
        if (leg != null && leg.session != null) {
            payload.put("call_id", leg.callId);
            server.send(leg.session, GridServer.SOPHO, event, payload);
        }
    }

    private List<GridServer.Session> softphones(GridState.User user, GridServer.Session except) {
        List<GridServer.Session> result = new ArrayList<>();
        for (GridServer.Session session : user.sessions) {
            if (session != except && session.signedIn && session.joined(GridServer.SOPHO)) {
                result.add(session);
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- joins

    JsonNode joinSopho(GridServer.Session session, JsonNode payload) {
        GridState.User user = session.user;
        String endpoint = user.setting("softphone_endpoint");
        if (!user.paid() || endpoint == null) {
            throw new GridServer.Refusal("11802", "Calls are not part of this account.");
        }
        String[] parts = endpoint.split("@");
        if (!parts[0].equals(text(payload, "user")) || parts.length < 2 || !parts[1].equals(text(payload, "domain"))) {
            throw new GridServer.Refusal("403", "This softphone endpoint is not yours.");
        }
        // Calls already ringing for this user reach the new session too.
        ArrayNode matched = GridState.JSON.createArrayNode();
        for (Call call : new ArrayList<>(calls())) {
            if (call.b == null && call.callee == user && call.a != null) {
                matched.add(call.id);
                ring(call, session);
            }
        }
        return matched;
    }

    private List<Call> calls() {
        List<Call> result = new ArrayList<>();
        for (Leg leg : legs.values()) {
            if (!result.contains(leg.call)) {
                result.add(leg.call);
            }
        }
        return result;
    }

    ObjectNode alerterSnapshot(GridState.User user) {
        ObjectNode callList = GridState.JSON.createObjectNode();
        for (Call call : calls()) {
            for (Leg leg : allLegs(call)) {
                if (leg.user == user) {
                    callList.set(leg.channelUuid, obj("metas", GridState.arr(meta(leg, leg.state))));
                }
            }
        }
        return obj("timestamp", GridState.millis() / 1000, "device_list", user.devices.deepCopy(), "call_list", callList);
    }

    // ---------------------------------------------------------------- alerter

    private List<Leg> allLegs(Call call) {
        List<Leg> result = new ArrayList<>();
        if (call.a != null) {
            result.add(call.a);
        }
        if (call.b != null) {
            result.add(call.b);
        }
        result.addAll(call.ringing);
        return result;
    }

    private ObjectNode meta(Leg leg, String state) {
        String number = leg.user.number();
        return obj("channel_uuid", leg.channelUuid, "session_id", leg.call.id, "state", state,
                "start", leg.start / 1000, "ctype", leg.outgoing ? "outbound" : "inbound",
                "active_uri", leg.device != null ? leg.device : "sip:" + number + "@" + server.state.sipDomain,
                "phx_ref", String.valueOf(leg.ref), "phx_ref_prev", leg.ref > 0 ? String.valueOf(leg.ref - 1) : null);
    }

    /**
     * Moves a leg to a new state and tells the user's alerters: the old meta leaves, the new one
     * joins; a cleared leg only leaves.
     */
    private void alert(Leg leg, String state, boolean isNew) {
        ObjectNode leaves = GridState.JSON.createObjectNode();
        ObjectNode joins = GridState.JSON.createObjectNode();
        if (!isNew) {
            leaves.set(leg.channelUuid, obj("metas", GridState.arr("cleared".equals(state) ? meta(leg, state) : meta(leg, leg.state))));
        }
        leg.state = state;
        leg.ref++;
        if (!"cleared".equals(state)) {
            joins.set(leg.channelUuid, obj("metas", GridState.arr(meta(leg, state))));
        }
        server.sendToUser(leg.user, GridServer.ALERTER, "call_diff",
                obj("timestamp", GridState.millis() / 1000, "leaves", leaves, "joins", joins));
    }

    JsonNode alerterPush(GridServer.Session session, String event, JsonNode payload) {
        Leg leg = null;
        for (Leg candidate : allLegsOf(session.user)) {
            if (candidate.channelUuid.equals(text(payload, "channel_uuid"))) {
                leg = candidate;
            }
        }
        if (!"devswitch".equals(event) && !"hangup".equals(event)) {
            throw new GridServer.Refusal("501", "Not supported by this PBX: " + event);
        }
        if (leg == null) {
            throw new GridServer.Refusal("404", "No such call");
        }
        if ("hangup".equals(event)) {
            send(leg, "bye", obj("code", 200, "phrase", "OK"));
            drop(leg, 200, "OK");
            return obj();
        }
        String destination = text(payload, "destination");
        if (destination == null || !session.user.devices.has(destination)) {
            throw new GridServer.Refusal("404", "No such device");
        }
        if (leg.call.b != leg && leg.call.a != leg) {
            throw new GridServer.Refusal("400", "Only a connected call can move");
        }
        send(leg, "bye", obj("code", 200, "phrase", "Moved to " + destination));
        if (leg.session != null) {
            legs.remove(key(leg.session, leg.callId));
        }
        leg.session = null;
        leg.device = destination;
        movedLegs.add(leg);
        alert(leg, leg.state, false);
        return obj();
    }

    private List<Leg> allLegsOf(GridState.User user) {
        List<Leg> result = new ArrayList<>();
        for (Call call : calls()) {
            for (Leg leg : allLegs(call)) {
                if (leg.user == user) {
                    result.add(leg);
                }
            }
        }
        for (Leg leg : movedLegs) {
            if (leg.user == user && !result.contains(leg)) {
                result.add(leg);
            }
        }
        return result;
    }

    private final List<Leg> movedLegs = new ArrayList<>();

    // ---------------------------------------------------------------- sopho

    JsonNode sophoPush(GridServer.Session session, String event, JsonNode payload) {
        switch (event) {
            case "call":
                return invite(session, payload);
            case "ringing":
                return ringing(leg(session, payload));
            case "answer":
                return answer(leg(session, payload), payload);
            case "reject": {
                Leg leg = leg(session, payload);
                int code = payload.has("reject") ? payload.get("reject").asInt() : payload.path("code").asInt(486);
                String phrase = text(payload, "phrase");
                drop(leg, code, phrase != null ? phrase : "Busy Here");
                return obj();
            }
            case "cancel":
                drop(leg(session, payload), 487, "Request Terminated");
                return obj();
            case "bye":
                drop(leg(session, payload), 200, "OK");
                return obj();
            case "hold":
            case "unhold": {
                Leg leg = leg(session, payload);
                Leg peer = leg.call.peer(leg);
                if (peer == null || leg.call.answered == 0) {
                    throw new GridServer.Refusal("491", "The call is not connected");
                }
                peer.heldByPeer = "hold".equals(event);
                send(peer, event, obj());
                alert(leg, "hold".equals(event) ? "held" : "retrieved", false);
                return obj();
            }
            case "media": {
                Leg leg = leg(session, payload);
                Leg peer = leg.call.peer(leg);
                if (peer == null) {
                    throw new GridServer.Refusal("481", "The call has no other party");
                }
                ObjectNode media = obj("signal", text(payload, "signal"), "sdp", text(payload, "sdp"));
                if (payload.has("ice")) {
                    media.set("ice", payload.get("ice").deepCopy());
                }
                send(peer, "media", media);
                return obj();
            }
            case "forward":
                return forward(leg(session, payload), text(payload, "destination"));
            case "join":
                return join(session, payload);
            default:
                throw new GridServer.Refusal("unknown_event", "Unknown event " + event);
        }
    }

    private JsonNode invite(GridServer.Session session, JsonNode payload) {
        String callId = text(payload, "call_id");
        String to = text(payload, "to");
        if (callId == null || to == null) {
            throw new GridServer.Refusal("400", "A call needs call_id and to");
        }
        if (legs.containsKey(key(session, callId))) {
            throw new GridServer.Refusal("400", "The call_id is in use");
        }
        GridState.User caller = session.user;
        String number = (to.startsWith("sip:") ? to.substring(4) : to).split("@")[0];
        GridState.User callee = server.state.byNumber(number);
        Call call = new Call(callee, number, caller.number(), caller.displayName(), false);
        Leg a = new Leg(call, caller, session, callId, true, "originated");
        call.a = a;
        call.offer = text(payload, "sdp");
        legs.put(key(session, callId), a);
        alert(a, "originated", true);
        if (callee == null) {
            fail(call, 404, "Not Found");
        } else if (callee == caller) {
            fail(call, 486, "Busy Here");
        } else if (callee.activeStatus() != null && server.state.busyStatuses.contains(callee.activeStatus())) {
            fail(call, 486, "Busy Here");
        } else {
            List<GridServer.Session> targets = softphones(callee, session);
            if (targets.isEmpty()) {
                // A call that reaches no phone of the callee is a missed call in their history.
                history(call);
                fail(call, 480, "Temporarily Unavailable");
            } else {
                for (GridServer.Session target : targets) {
                    ring(call, target);
                }
            }
        }
        return obj();
    }

    /**
     * Offers the call to one softphone session of the callee, as a new leg with its own call_id.
     */
    private void ring(Call call, GridServer.Session target) {
        Leg leg = new Leg(call, target.user, target, GridState.uuid(), false, "offered");
        call.ringing.add(leg);
        legs.put(key(target, leg.callId), leg);
        String sdp = call.transfer ? null : call.offer;
        server.send(target, GridServer.SOPHO, "call", obj("call_id", leg.callId, "session_id", call.id, "sdp", sdp == null ? "" : sdp,
                "from", obj("userinfo", call.fromNumber, "params", obj("display-name", call.fromName))));
        alert(leg, "offered", true);
    }

    private JsonNode ringing(Leg leg) {
        Call call = leg.call;
        if (!call.ringing.contains(leg)) {
            return obj();
        }
        if (!call.ringingSent && !call.transfer) {
            call.ringingSent = true;
            send(call.a, "ringing", obj("session_id", call.id));
            alert(call.a, "delivered", false);
        }
        return obj();
    }

    private JsonNode answer(Leg leg, JsonNode payload) {
        Call call = leg.call;
        if (!call.ringing.contains(leg) || call.b != null) {
            throw new GridServer.Refusal("481", "The call is no longer ringing here");
        }
        call.ringing.remove(leg);
        for (Leg other : call.ringing) {
            send(other, "cancel", obj("code", 200, "phrase", "Call completed elsewhere"));
            legs.remove(key(other.session, other.callId));
            alert(other, "cleared", false);
        }
        call.ringing.clear();
        call.b = leg;
        call.answered = GridState.millis();
        call.offer = null;
        if (call.transfer) {
            bridge(call.a);
        } else {
            ObjectNode answer = obj("code", 200, "phrase", "OK", "provision", "final");
            String sdp = text(payload, "sdp");
            if (sdp != null && !sdp.isEmpty()) {
                answer.put("sdp", sdp);
            }
            send(call.a, "answer", answer);
        }
        alert(call.a, "established", false);
        alert(leg, "established", false);
        return obj();
    }

    /**
     * Asks a party to renegotiate media with its new partner: unhold if it was held, then
     * media bridge, to which it answers with an sdp-offer that goes on to the partner.
     */
    private void bridge(Leg leg) {
        if (leg.heldByPeer) {
            leg.heldByPeer = false;
            send(leg, "unhold", obj());
        }
        send(leg, "media", obj("signal", "bridge"));
    }

    private void fail(Call call, int code, String phrase) {
        if (call.transfer) {
            send(call.a, "bye", obj("code", code, "phrase", phrase));
        } else {
            send(call.a, "reject", obj("code", code, "phrase", phrase));
        }
        end(call);
    }

    /**
     * One leg goes away (reject, cancel, bye, a closed session): the call ends as a PBX would end
     * it for the others.
     */
    private void drop(Leg leg, int code, String phrase) {
        Call call = leg.call;
        if (call.ringing.contains(leg)) {
            call.ringing.remove(leg);
            if (leg.session != null) {
                legs.remove(key(leg.session, leg.callId));
            }
            alert(leg, "cleared", false);
            if (call.ringing.isEmpty() && call.b == null) {
                history(call);
                fail(call, code == 200 ? 480 : code, code == 200 ? "Temporarily Unavailable" : phrase);
            }
            return;
        }
        if (leg == call.a && call.b == null) {
            for (Leg target : call.ringing) {
                send(target, "cancel", obj("code", 487, "phrase", "Request Terminated"));
            }
            history(call);
            end(call);
            return;
        }
        Leg peer = call.peer(leg);
        if (peer != null) {
            send(peer, "bye", obj("code", 200, "phrase", "OK"));
        }
        history(call);
        end(call);
    }

    private void end(Call call) {
        for (Leg leg : allLegs(call)) {
            if (leg.session != null) {
                legs.remove(key(leg.session, leg.callId));
            }
            movedLegs.remove(leg);
            if (!"cleared".equals(leg.state)) {
                alert(leg, "cleared", false);
            }
        }
        call.ringing.clear();
    }

    private JsonNode forward(Leg leg, String destination) {
        Call call = leg.call;
        if (call.ringing.contains(leg)) {
            return deflect(leg, destination);
        }
        Leg other = call.peer(leg);
        if (other == null || call.answered == 0) {
            throw new GridServer.Refusal("491", "Only a connected call can be transferred");
        }
        GridState.User target = server.state.byNumber(destination);
        if (target == null) {
            throw new GridServer.Refusal("404", "Not Found");
        }
        List<GridServer.Session> targets = softphones(target, null);
        if (targets.isEmpty()) {
            throw new GridServer.Refusal("480", "Temporarily Unavailable");
        }
        history(call);
        legs.remove(key(leg.session, leg.callId));
        alert(leg, "cleared", false);
        transfer(other, target, targets);
        return obj();
    }

    /**
     * A call still ringing here goes on to the destination instead, as a PBX deflects it: the
     * callee's ringing legs go away and the destination's sessions ring with the caller's offer.
     */
    private JsonNode deflect(Leg leg, String destination) {
        Call call = leg.call;
        GridState.User target = server.state.byNumber(destination);
        if (target == null) {
            throw new GridServer.Refusal("404", "Not Found");
        }
        List<GridServer.Session> targets = softphones(target, call.a.session);
        if (targets.isEmpty()) {
            throw new GridServer.Refusal("480", "Temporarily Unavailable");
        }
        for (Leg ringing : new ArrayList<>(call.ringing)) {
            if (ringing != leg) {
                send(ringing, "cancel", obj("code", 302, "phrase", "Moved Temporarily"));
            }
            legs.remove(key(ringing.session, ringing.callId));
            alert(ringing, "cleared", false);
        }
        call.ringing.clear();
        call.callee = target;
        call.calleeNumber = target.number();
        for (GridServer.Session session : targets) {
            ring(call, session);
        }
        return obj();
    }

    /**
     * The remaining party of a blind transfer is offered to the target like a new call from it.
     */
    private void transfer(Leg party, GridState.User target, List<GridServer.Session> targets) {
        Call call = new Call(target, target.number(), party.user.number(), party.user.displayName(), true);
        party.call = call;
        call.a = party;
        for (GridServer.Session session : targets) {
            if (session != party.session) {
                ring(call, session);
            }
        }
        if (call.ringing.isEmpty()) {
            fail(call, 480, "Temporarily Unavailable");
        }
    }

    private JsonNode join(GridServer.Session session, JsonNode payload) {
        Leg first = legs.get(key(session, text(payload, "call_id")));
        Leg second = legs.get(key(session, text(payload, "with")));
        if (first == null || second == null || first == second) {
            throw new GridServer.Refusal("481", "Call/Transaction Does Not Exist");
        }
        Leg one = first.call.peer(first);
        Leg two = second.call.peer(second);
        if (one == null || two == null || first.call.answered == 0 || second.call.answered == 0) {
            throw new GridServer.Refusal("491", "Both calls must be connected");
        }
        for (Leg own : new Leg[]{first, second}) {
            send(own, "bye", obj("code", 200, "phrase", "Call transferred"));
            history(own.call);
            legs.remove(key(own.session, own.callId));
            alert(own, "cleared", false);
        }
        Call call = new Call(two.user, two.user.number(), one.user.number(), one.user.displayName(), true);
        call.a = one;
        call.b = two;
        call.answered = GridState.millis();
        one.call = call;
        two.call = call;
        if (two.heldByPeer) {
            two.heldByPeer = false;
            send(two, "unhold", obj());
        }
        bridge(one);
        return obj();
    }

    void sessionClosed(GridServer.Session session) {
        for (Leg leg : new ArrayList<>(legs.values())) {
            if (leg.session == session) {
                drop(leg, 480, "Temporarily Unavailable");
            }
        }
    }

    // ---------------------------------------------------------------- call history

    /**
     * Writes the ended part of a call into both parties' call history and pushes it.
     */
    private void history(Call call) {
        long end = GridState.millis();
        GridState.User caller = call.a.user;
        GridState.User callee = call.b != null ? call.b.user : call.callee;
        // The client takes an incoming call of duration "0" for a missed one.
        long duration = call.answered == 0 ? 0 : Math.max(1, (end - call.answered) / 1000);
        String calleeNumber = callee != null ? callee.number() : call.calleeNumber;
        String callerNumber = call.fromNumber;
        addHistory(caller, call, callerNumber, calleeNumber, "outgoing", duration, end,
                callee != null ? callee.setting("softphone_endpoint") : null);
        if (callee != null && callee != caller) {
            // A missed call is an incoming one that lasted 0 seconds, as the client reads it.
            addHistory(callee, call, callerNumber, calleeNumber, "incoming", duration, end,
                    caller.setting("softphone_endpoint"));
        }
    }

    private void addHistory(GridState.User user, Call call, String caller, String callee, String direction, long duration, long end, String remote) {
        ObjectNode entry = obj("session_id", call.id, "caller", caller, "callee", callee, "direction", direction,
                "duration", String.valueOf(duration), "start_time", GridState.iso(call.started), "end_time", GridState.iso(end),
                "remote_identity", remote, "anonymous", false);
        user.callHistory.add(entry);
        server.sendToUser(user, GridServer.CALL_HISTORY, "call_history_diff", obj("added", GridState.arr(obj("value", entry))));
    }
}
