/*
 * StubPanel: a small stand-in for the subscription web panel that the app logs into and
 * scrapes node profiles from (LoginCookieFetcher, NodeListFetcher, ProfileFetchTask).
 * JDK only. It listens on 127.0.0.1 only and reads its accounts and nodes from a data file
 * (format in stubs/panel/panel.txt), re-read on every request.
 *
 * Start from the command line (serves until killed; port 0 picks a free port):
 *   java stubs/java/cn/melvono/shadowsocks/stubs/StubPanel.java stubs/panel/panel.txt 8090
 * Start from a test:
 *   StubPanel panel = StubPanel.start(Path.of("stubs/panel/panel.txt"), 0);
 *   String domain = "http://127.0.0.1:" + panel.port();  ...  panel.stop();
 *
 * Endpoints:
 *   POST /auth/login  form email, passwd, code. Match: 200 {"ret":1,...} with Set-Cookie
 *                     session=<random hex> and uid=<n>. No match: 200 {"ret":0,...}, no cookie.
 *   GET  /auth/login  a plain login page (no node data).
 *   GET  /user/node   valid session: one <a ... onClick="urlChange('ID',ISMU,RELAY)">NAME</a>
 *                     per line. No valid session: 302 to /auth/login. Expired account: 403.
 *   GET  /user/node/ID?ismu=N&relay_rule=M  valid session: page with <input value="ss://...">.
 *                     No valid session or expired account: 403. Unknown ID, or ismu/relay_rule
 *                     not those listed for the node: 404.
 *
 * Minimal HTTP/1.1 on a plain ServerSocket, one request per connection: com.sun.net.httpserver
 * would send "Set-cookie", which the JDK HttpURLConnection (the client's, under the JVM) does not
 * find as "Set-Cookie".
 */
package cn.melvono.shadowsocks.stubs;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class StubPanel {
    private final Path dataFile;
    private final ServerSocket socket = new ServerSocket();
    private final Thread thread = new Thread(this::serve, "StubPanel");
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // token -> email
    private final SecureRandom random = new SecureRandom();

    private StubPanel(Path dataFile) throws IOException { this.dataFile = dataFile; }

    /** Starts serving dataFile on 127.0.0.1:port (0 = any free port) on a daemon thread. */
    public static StubPanel start(Path dataFile, int port) throws IOException {
        StubPanel panel = new StubPanel(dataFile);
        panel.socket.bind(new InetSocketAddress("127.0.0.1", port));
        panel.thread.setDaemon(true);
        panel.thread.start();
        return panel;
    }

    public int port() { return socket.getLocalPort(); }
    /** Closes the port and waits for the serving thread; requests after this are refused. */
    public void stop() throws IOException, InterruptedException { socket.close(); thread.join(); }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: StubPanel DATA_FILE PORT");
        StubPanel panel = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("StubPanel listening on http://127.0.0.1:" + panel.port());
        panel.thread.join();
    }

    private record Account(int uid, String email, String password, boolean expired) {}

    private record Node(String id, String ismu, String relay, String form, String method,
                        String password, String host, String port, String name) {}

    private final class Data {
        final Map<String, Account> accounts = new LinkedHashMap<>();
        final Map<String, Node> nodes = new LinkedHashMap<>();

        Data() throws IOException {
            for (String raw : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
                String line = raw.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split("\\s+", 10);
                if (f[0].equals("account") && (f.length == 3 || f.length == 4)) {
                    accounts.put(f[1], new Account(accounts.size() + 1, f[1], f[2],
                            f.length == 4 && f[3].equals("expired")));
                } else if (f[0].equals("node") && f.length == 10
                        && (f[4].equals("plain") || f[4].equals("encoded"))) {
                    nodes.put(f[1], new Node(f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9]));
                } else {
                    throw new IOException("bad line in " + dataFile + ": " + raw);
                }
            }
        }
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                if (socket.isClosed()) break; // accepted while stop() was closing the socket
                s.setSoTimeout(5000);
                InputStream in = s.getInputStream();
                String[] request = readLine(in).split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(), h.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                System.err.println("StubPanel: " + request[0] + " " + request[1]);
                Reply r;
                try {
                    r = handle(request[0], URI.create(request[1]), headers.get("cookie"), new String(body, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                    r = new Reply(500, "stub error: " + e + "\n");
                }
                byte[] bytes = r.body().getBytes(StandardCharsets.UTF_8);
                StringBuilder head = new StringBuilder("HTTP/1.1 " + r.code() + " " + switch (r.code()) {
                    case 200 -> "OK"; case 302 -> "Found"; case 403 -> "Forbidden"; case 404 -> "Not Found"; default -> "Error"; });
                head.append("\r\nContent-Type: ").append(r.body().startsWith("{") ? "application/json" : "text/html")
                    .append("; charset=utf-8\r\nContent-Length: ").append(bytes.length).append("\r\nConnection: close\r\n");
                for (String h : r.headers()) head.append(h).append("\r\n");
                OutputStream out = s.getOutputStream();
                out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
                out.write(bytes);
                out.flush();
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private record Reply(int code, String body, String... headers) {}

    private Reply handle(String method, URI uri, String cookie, String body) throws IOException {
        String path = uri.getPath();
        Data data = new Data();
        Account acc = data.accounts.get(sessions.getOrDefault(parse(cookie, ";").getOrDefault("session", ""), ""));
        if (path.equals("/auth/login") && method.equals("POST")) {
            Map<String, String> form = parse(body, "&");
            Account login = data.accounts.get(form.getOrDefault("email", ""));
            if (login == null || !login.password().equals(form.get("passwd")))
                return new Reply(200, "{\"ret\":0,\"msg\":\"wrong email or password\"}");
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            String token = HexFormat.of().formatHex(bytes);
            sessions.put(token, login.email());
            return new Reply(200, "{\"ret\":1,\"msg\":\"ok\"}",
                    "Set-Cookie: session=" + token + "; Path=/", "Set-Cookie: uid=" + login.uid() + "; Path=/");
        } else if (path.equals("/auth/login")) {
            return new Reply(200, "<html><body><form method=\"post\">login</form></body></html>\n");
        } else if (!path.equals("/user/node") && !path.startsWith("/user/node/")) {
            return new Reply(404, "not found\n");
        } else if (acc == null && path.equals("/user/node")) {
            return new Reply(302, "", "Location: /auth/login");
        } else if (acc == null || acc.expired()) {
            return new Reply(403, "forbidden\n");
        } else if (path.equals("/user/node")) {
            StringBuilder sb = new StringBuilder("<html><body>\n");
            for (Node n : data.nodes.values()) {
                sb.append("<div><a href=\"#\" onClick=\"urlChange('").append(n.id()).append("',").append(n.ismu())
                  .append(',').append(n.relay()).append(")\">").append(n.name()).append("</a></div>\n");
            }
            return new Reply(200, sb.append("</body></html>\n").toString());
        }
        Node n = data.nodes.get(path.substring("/user/node/".length()));
        Map<String, String> q = parse(uri.getRawQuery(), "&");
        if (n == null || !n.ismu().equals(q.get("ismu")) || !n.relay().equals(q.get("relay_rule")))
            return new Reply(404, "no such node\n");
        return new Reply(200, "<html><body>\n<p>" + n.name() + "</p>\n<input type=\"text\" value=\""
                + ssLink(n) + "\" readonly>\n</body></html>\n");
    }

    /** encoded: ss://B64(method:password)@host:port#name, plain: ss://B64(method:password@host:port)#name */
    private static String ssLink(Node n) {
        Base64.Encoder b64 = Base64.getEncoder().withoutPadding();
        String user = n.method() + ":" + n.password(), hostPort = n.host() + ":" + n.port();
        String name = URLEncoder.encode(n.name(), StandardCharsets.UTF_8).replace("+", "%20");
        return "ss://" + (n.form().equals("encoded")
                ? b64.encodeToString(user.getBytes(StandardCharsets.UTF_8)) + "@" + hostPort
                : b64.encodeToString((user + "@" + hostPort).getBytes(StandardCharsets.UTF_8))) + "#" + name;
    }

    /** Parses "k=v&k=v" (form, query) or "k=v;k=v" / "k=v; k=v" (cookies), URL-decoding both. */
    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split(separator)) {
            pair = pair.trim();
            int eq = pair.indexOf('=');
            form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
