/*
 * Stand-in for the PC receiver that the app's HttpSink posts to. The real receiver runs on the
 * user's PC and is not part of this project; this one only takes the messages and prints them.
 *
 * Start:  java stubs/PcReceiver.java PORT TOKEN     (PORT 0 picks a free port)
 *
 * It listens on 127.0.0.1, answers 401 unless the X-ClodMic-Token header equals TOKEN, reads the
 * JSON body (text, msg_id and the meta keys beside them), prints each msg_id once, and answers
 * {"ok":true,"via":"pc","result":{...}} as HttpSink reads it. JDK only.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PcReceiver {
    private static final Set<String> seen = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String token = args.length > 1 ? args[1] : "";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> handle(ex, token));
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange ex, String token) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sent = ex.getRequestHeaders().getFirst("X-ClodMic-Token");
        if (!token.equals(sent == null ? "" : sent)) {
            answer(ex, 401, "{\"ok\":false,\"error\":\"bad token\"}");
            return;
        }
        Map<String, String> msg;
        try {
            msg = parse(body);
        } catch (RuntimeException e) {
            answer(ex, 400, "{\"ok\":false,\"error\":\"bad json\"}");
            return;
        }
        String id = msg.remove("msg_id");
        String text = msg.remove("text");
        if (id == null || text == null || text.isBlank()) {
            answer(ex, 400, "{\"ok\":false,\"error\":\"text and msg_id required\"}");
            return;
        }
        boolean first = seen.add(id);
        if (first) System.out.println("MSG " + id + " " + msg + " " + text);
        answer(ex, 200, "{\"ok\":true,\"via\":\"pc\",\"result\":{\"submit\":\"no-enter\",\"duplicate\":" + !first + "}}");
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** Reads a flat JSON object; string values are kept, other values as their raw text. */
    private static Map<String, String> parse(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int[] i = {skip(s, 0)};
        expect(s, i, '{');
        while (s.charAt(i[0] = skip(s, i[0])) != '}') {
            String key = string(s, i);
            i[0] = skip(s, i[0]);
            expect(s, i, ':');
            i[0] = skip(s, i[0]);
            String value;
            if (s.charAt(i[0]) == '"') {
                value = string(s, i);
            } else {
                int start = i[0];
                while (",}".indexOf(s.charAt(i[0])) < 0) i[0]++;
                value = s.substring(start, i[0]).trim();
            }
            out.put(key, value);
            i[0] = skip(s, i[0]);
            if (s.charAt(i[0]) == ',') i[0]++;
        }
        return out;
    }

    private static String string(String s, int[] i) {
        expect(s, i, '"');
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(i[0]++)) != '"'; ) {
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i[0]++);
            switch (e) {
                case 'n': b.append('\n'); break;
                case 't': b.append('\t'); break;
                case 'r': b.append('\r'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; break;
                default: b.append(e);
            }
        }
        return b.toString();
    }

    private static void expect(String s, int[] i, char c) {
        if (s.charAt(i[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + i[0]);
        i[0]++;
    }

    private static int skip(String s, int i) {
        while (Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }
}
