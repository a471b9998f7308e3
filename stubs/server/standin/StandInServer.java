package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * A stand-in for the game's server, for local runs and tests. It is not the game's server: it
 * answers ServerRequest's endpoints in the layout ServerRequest reads, checks the request
 * signatures, and keeps users, names, friends and race results in memory only (gone at exit);
 * ranks and highscore tables are computed from what the game sent. It runs one tournament.
 * It answers premium as 0 and refuses twitter_token and twitter_friends. It refuses
 * set_billing_uid too, unless a test's own call to setBillingAccepted has told it to accept.
 *
 * <pre>
 * java stubs/server/standin/StandInServer.java [--port 8080] [--srvdat DIR]
 *     [--tournament 1] [--seconds 604800] [--event 0] [--level 0] [--time-limit 0]
 * </pre>
 * --port: port on this machine's loopback address (0 picks a free one).
 * --srvdat: folder to write srvdat.bin into, the game's server-address file pointing at this
 *   stand-in; put that folder on the game's classpath.
 * --tournament: tournament id; --seconds: how long it runs from start-up; --event: index into
 *   events.bin; --level: event level; --time-limit: event time limit in seconds (0 = the
 *   game's default).
 */
public final class StandInServer implements HttpHandler {

    private static final class User {
        final String token;
        String name;
        final Set<Integer> friends = new LinkedHashSet<>();

        User(String token, String name) {
            this.token = token;
            this.name = name;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** pre_reg ids and tokens, valid for one register call. */
    private final Map<Integer, String> tempTokens = new HashMap<>();
    private final Map<Integer, User> users = new HashMap<>();
    /** Best (lowest) race time in ms per user id, for the one tournament. */
    private final Map<Integer, Integer> bestTimes = new HashMap<>();
    private int nextId = 1;
    /** Billing answers unpaid: only a test's own call may set this. */
    private volatile boolean billingAccepted;
    private final int tournamentId;
    private final long tournamentEnd;
    private final byte[] tournamentSettings;

    public StandInServer(int port, int tournamentId, int seconds, int event, int level, int timeLimit)
            throws IOException {
        this.tournamentId = tournamentId;
        tournamentEnd = System.currentTimeMillis() + seconds * 1000L;
        // ServerRequest.parseSettings: int (ignored), byte event, byte level, int time limit
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0);
        out.writeByte(event);
        out.writeByte(level);
        out.writeInt(timeLimit);
        tournamentSettings = bytes.toByteArray();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** For tests only: makes set_billing_uid answer OK. */
    public void setBillingAccepted(boolean accepted) {
        billingAccepted = accepted;
    }

    public String baseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** srvdat.bin: byte count; count x {byte length; bytes XOR 0xA6}; entry 0 is the base URL. */
    public void writeServerData(File folder) throws IOException {
        byte[] url = baseUrl().getBytes(StandardCharsets.UTF_8);
        folder.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(folder, "srvdat.bin"))) {
            out.write(1);
            out.write(url.length);
            for (byte b : url) {
                out.write(b ^ 0xA6);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        StandInServer server = new StandInServer(option(options, "--port", 8080),
                option(options, "--tournament", 1), option(options, "--seconds", 604800),
                option(options, "--event", 0), option(options, "--level", 0),
                option(options, "--time-limit", 0));
        if (options.containsKey("--srvdat")) {
            server.writeServerData(new File(options.get("--srvdat")));
        }
        System.out.println("Stand-in server at " + server.baseUrl());
    }

    private static int option(Map<String, String> options, String name, int fallback) {
        String value = options.get(name);
        return value == null ? fallback : Integer.parseInt(value);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String rawPath = exchange.getRequestURI().getRawPath();
        // "/endpoint/uid/sig/ts/part/.../" -> [endpoint, uid, sig, ts, part, ...]
        String[] path = rawPath.substring(1, rawPath.endsWith("/") ? rawPath.length() - 1
                : rawPath.length()).split("/", -1);
        for (int i = 0; i < path.length; i++) {
            path[i] = URLDecoder.decode(path[i].replace("+", "%2B"), "UTF-8");
        }
        String endpoint = path[0];
        byte[] reply;
        if (endpoint.equals("race_log") || endpoint.equals("billing_log")) {
            reply = new byte[0]; // accepted; the game reads no answer
        } else if (endpoint.equals("pre_reg")) {
            reply = preRegister();
        } else if (path.length < 4) {
            reply = refusal();
        } else {
            reply = answerSigned(endpoint, path, body);
        }
        exchange.sendResponseHeaders(200, reply.length > 0 ? reply.length : -1);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private byte[] preRegister() throws IOException {
        int id = nextId++;
        String token = newToken();
        tempTokens.put(id, token);
        Reply reply = new Reply();
        reply.out.writeInt(id);
        writeString(reply.out, token);
        return reply.finish("pre_reg", null, 0);
    }

    private byte[] answerSigned(String endpoint, String[] path, byte[] body) throws IOException {
        int uid = parseNumber(path[1]);
        User user = users.get(uid);
        String token = endpoint.equals("register") ? tempTokens.get(uid)
                : user == null ? null : user.token;
        // signed parts: endpoint, timestamp, the request's own parts
        String[] parts = new String[path.length - 2];
        parts[0] = endpoint;
        System.arraycopy(path, 3, parts, 1, path.length - 3);
        String bodyCrc = body.length > 0 ? crcHex(body) : "";
        if (token == null || !signature(parts, token, uid, bodyCrc).equals(path[2])) {
            return refusal();
        }
        String[] args = Arrays.copyOfRange(path, 4, path.length);
        Reply reply = new Reply();
        switch (endpoint) {
            case "register": {
                tempTokens.remove(uid);
                int id = nextId++;
                String newToken = newToken();
                users.put(id, new User(newToken, args[0]));
                reply.out.writeInt(id);
                writeString(reply.out, "");
                writeString(reply.out, newToken);
                break;
            }
            case "check_user":
                if ("1".equals(formParams(body).get("tournament_info"))) {
                    ByteArrayOutputStream block = new ByteArrayOutputStream();
                    DataOutputStream blockOut = new DataOutputStream(block);
                    if (secondsLeft() > 0) {
                        blockOut.writeInt(0);
                        writeTournament(blockOut);
                    } else {
                        blockOut.writeInt(4);
                    }
                    reply.block("tournament_info", block.toByteArray());
                }
                writeBytes(reply.out, gameConfig());
                reply.out.writeInt(0); // premium: never
                break;
            case "tournament_info":
                if (secondsLeft() > 0) {
                    writeTournament(reply.out);
                } else {
                    reply.resultCode = 4; // no tournament
                }
                break;
            case "race_result": {
                if (parseNumber(args[0]) != tournamentId || secondsLeft() <= 0) {
                    return refusal();
                }
                int time = parseNumber(args[1]);
                Integer best = bestTimes.get(uid);
                if (best == null || time < best) {
                    bestTimes.put(uid, time);
                }
                break;
            }
            case "highscores":
                writeHighscores(reply.out, uid, user, args[0].equals("friends"),
                        parseNumber(args[1]));
                break;
            case "change_name":
                user.name = args[0];
                writeString(reply.out, user.name);
                break;
            case "add_friend": {
                int friend = parseNumber(args[0]);
                User other = users.get(friend);
                if (other == null || friend == uid) {
                    reply.resultCode = 2; // no such player
                } else {
                    user.friends.add(friend);
                    writeString(reply.out, other.name);
                }
                break;
            }
            case "del_friend":
                user.friends.remove(parseNumber(args[0]));
                break;
            case "set_billing_uid":
                if (!billingAccepted) {
                    return refusal();
                }
                break;
            default:
                // twitter_token, twitter_friends and anything unknown
                return refusal();
        }
        return reply.finish(endpoint, token, uid);
    }

    private int secondsLeft() {
        return (int) Math.max(0, (tournamentEnd - System.currentTimeMillis()) / 1000);
    }

    private void writeTournament(DataOutputStream out) throws IOException {
        out.writeInt(tournamentId);
        out.writeInt(secondsLeft());
        writeBytes(out, tournamentSettings);
    }

    /** int 0; int myRank; int myTime (-1 = none); int n; n x {rank, userId, name, time, status}. */
    private void writeHighscores(DataOutputStream out, int uid, User user, boolean friendsOnly,
            int limit) throws IOException {
        List<Integer> ranked = new ArrayList<>();
        for (Integer id : bestTimes.keySet()) {
            if (!friendsOnly || id == uid || user.friends.contains(id)) {
                ranked.add(id);
            }
        }
        Collections.sort(ranked, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                int byTime = Integer.compare(bestTimes.get(a), bestTimes.get(b));
                return byTime != 0 ? byTime : Integer.compare(a, b);
            }
        });
        int myRank = ranked.indexOf(uid) + 1;
        out.writeInt(0);
        out.writeInt(myRank);
        out.writeInt(myRank > 0 ? bestTimes.get(uid) : -1);
        int count = Math.min(limit, ranked.size());
        out.writeInt(count);
        for (int i = 0; i < count; i++) {
            int id = ranked.get(i);
            out.writeInt(i + 1);
            out.writeInt(id);
            writeString(out, users.get(id).name);
            out.writeInt(bestTimes.get(id));
            out.writeInt(id == uid ? 2 : user.friends.contains(id) ? 1 : 0);
        }
    }

    /**
     * A neutral game config (ServerRequest.parseConfig): no booster, car or event overrides,
     * the game's own lottery rows, key text "LOCAL", empty session strings.
     */
    private static byte[] gameConfig() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeInt(1); // version
        writeShortString(out, "LOCAL");
        out.writeInt(600000); // energy interval, ms
        out.writeByte(0); // boosters
        out.writeByte(0); // cars
        out.writeByte(0); // events
        out.writeByte(2); // lottery rows: weight, type, value
        out.writeInt(100);
        out.writeByte(0);
        out.writeInt(2000);
        out.writeInt(100);
        out.writeByte(1);
        out.writeInt(10000);
        out.writeByte(0);
        writeShortString(out, "");
        writeShortString(out, "");
        return bytes.toByteArray();
    }

    /**
     * A response: status 0, server time, signature, then the signed part: the payload blocks,
     * the result code and the endpoint's fields.
     */
    private static final class Reply {
        int blockCount;
        final ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int resultCode;
        final ByteArrayOutputStream fields = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(fields);

        void block(String key, byte[] value) throws IOException {
            DataOutputStream blockOut = new DataOutputStream(blocks);
            writeString(blockOut, key);
            writeBytes(blockOut, value);
            blockCount++;
        }

        /** Signs the reply with the token, or leaves the signature empty when it is null. */
        byte[] finish(String endpoint, String token, int uid) throws IOException {
            ByteArrayOutputStream signed = new ByteArrayOutputStream();
            DataOutputStream signedOut = new DataOutputStream(signed);
            signedOut.writeInt(blockCount);
            blocks.writeTo(signed);
            signedOut.writeInt(resultCode);
            fields.writeTo(signed);
            byte[] payload = signed.toByteArray();
            int time = (int) (System.currentTimeMillis() / 1000);
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            DataOutputStream allOut = new DataOutputStream(all);
            allOut.writeInt(0);
            allOut.writeInt(time);
            writeString(allOut, token == null ? ""
                    : signature(new String[] {endpoint, Integer.toString(time)}, token, uid,
                            crcHex(payload)));
            allOut.write(payload);
            return all.toByteArray();
        }
    }

    /** Envelope status 1: ServerRequest reports an error (state -1). */
    private static byte[] refusal() {
        return new byte[] {0, 0, 0, 1};
    }

    /** ServerRequest.computeSignature, computed the same way (getBytes in the default charset). */
    private static String signature(String[] parts, String token, int uid, String bodyCrc) {
        StringBuilder first = new StringBuilder().append(uid);
        StringBuilder second = new StringBuilder().append(uid);
        for (int i = 0; i < parts.length; i++) {
            first.append(parts[i]);
            if (i > 0) {
                second.append(parts[i]);
            }
        }
        first.append(token, 0, 10);
        second.append(token, token.length() - 10, token.length()).append(bodyCrc);
        return crcHex(first.toString().getBytes()) + crcHex(second.toString().getBytes());
    }

    private static String crcHex(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return String.format("%08x", crc.getValue());
    }

    private static Map<String, String> formParams(byte[] body) throws IOException {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static int parseNumber(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String newToken() {
        byte[] bytes = new byte[10];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xFF));
        }
        return token.toString();
    }

    /** ServerRequest.readString: short length, UTF-8 bytes. */
    private static void writeString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    /** ServerRequest.readShortString: unsigned byte length, UTF-8 bytes. */
    private static void writeShortString(DataOutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    /** ServerRequest.readBytes: int length, bytes. */
    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }
}
