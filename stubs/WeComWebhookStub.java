/*
 * Stand-in for the WeCom (企业微信) robot webhook server, which cannot be reached here.
 * Not part of the program: run it with `java stubs/WeComWebhookStub.java <port>` and point
 * wecom.webhookUrl at http://127.0.0.1:<port>/cgi-bin/webhook/send?key=<any key>.
 *
 * For a POST with a `key` query parameter and a JSON body
 * {"msgtype":"markdown","markdown":{"content":"..."}} it prints the content and answers
 * {"errcode":0,"errmsg":"ok"}. A missing key, another msgtype or unreadable JSON gets a
 * non-zero errcode and the reason.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeComWebhookStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeComWebhookStub::handle);
        server.start();
        System.out.println("WeCom webhook stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = exchange.getRequestURI().getQuery();
        String reply;
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply = error(40001, "only POST is accepted");
        } else if (query == null || !("&" + query).matches(".*&key=[^&]+.*")) {
            reply = error(93000, "missing webhook key");
        } else {
            reply = handleMessage(body);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String handleMessage(String body) {
        Object message;
        try {
            message = new JsonReader(body).readDocument();
        } catch (IllegalArgumentException e) {
            return error(40035, "unreadable JSON: " + e.getMessage());
        }
        // Only markdown passes here, while the WeCom robot webhook also accepts other msgtype
        // values, such as text, which this stub rejects.
        if (!(message instanceof Map<?, ?> map) || !"markdown".equals(map.get("msgtype"))) {
            return error(40008, "msgtype must be markdown");
        }
        if (!(map.get("markdown") instanceof Map<?, ?> markdown) || !(markdown.get("content") instanceof String content)) {
            return error(40035, "markdown.content is missing");
        }
        System.out.println("---------- markdown received ----------");
        // The content is only printed, with no length check, whereas the WeCom webhook posts it to
        // the robot's group chat and refuses markdown content over its length limit.
        System.out.println(content);
        return "{\"errcode\":0,\"errmsg\":\"ok\"}";
    }

    private static String error(int code, String reason) {
        System.out.println("[rejected] errcode " + code + ": " + reason);
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + reason.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    /** Reads one JSON value into Map, List, String, Double, Boolean or null. */
    private static final class JsonReader {
        private final String text;
        private int pos;

        JsonReader(String text) {
            this.text = text;
        }

        Object readDocument() {
            Object value = readValue();
            skipSpace();
            if (pos != text.length()) {
                throw fail("trailing characters");
            }
            return value;
        }

        private Object readValue() {
            skipSpace();
            if (pos >= text.length()) {
                throw fail("unexpected end");
            }
            char c = text.charAt(pos);
            if (c == '{') {
                return readObject();
            }
            if (c == '[') {
                return readArray();
            }
            if (c == '"') {
                return readString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, pos)) {
                    pos += word.length();
                    return "null".equals(word) ? null : Boolean.valueOf(word);
                }
            }
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            try {
                return Double.valueOf(text.substring(start, pos));
            } catch (NumberFormatException e) {
                throw fail("unexpected character '" + c + "'");
            }
        }

        private Map<String, Object> readObject() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                if (peek() != '"') {
                    throw fail("expected a member name");
                }
                String key = readString();
                expect(':');
                map.put(key, readValue());
                if (peek() == '}') {
                    pos++;
                    return map;
                }
                expect(',');
            }
        }

        private List<Object> readArray() {
            List<Object> list = new ArrayList<>();
            pos++;
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(readValue());
                if (peek() == ']') {
                    pos++;
                    return list;
                }
                expect(',');
            }
        }

        private String readString() {
            StringBuilder sb = new StringBuilder();
            pos++;
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (pos >= text.length()) {
                    break;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 't' -> sb.append('\t');
                    case 'r' -> sb.append('\r');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        if (pos + 4 > text.length()) {
                            throw fail("bad \\u escape");
                        }
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        pos += 4;
                    }
                    case '"', '\\', '/' -> sb.append(e);
                    default -> throw fail("bad escape \\" + e);
                }
            }
            throw fail("unterminated string");
        }

        private char peek() {
            skipSpace();
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw fail("expected '" + c + "'");
            }
            pos++;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException fail(String reason) {
            return new IllegalArgumentException(reason + " at " + pos);
        }
    }
}
