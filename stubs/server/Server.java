/*
 * Stand-in for the client's server: a small HTTP server on localhost. GET and POST of /PATH answer
 * the file DIR/PATH, with {name} replaced by the value the POSTed <data> gave variable name and
 * {Cookie}/{Screen} by those request headers. A request without a cookie gets a new JSESSIONID; a
 * file whose whole text is "Location: URL" answers 302. Each request line and body is printed.
 * Run: java stubs/server/Server.java DIR PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server {

    private static final Pattern VARIABLE = Pattern.compile("<v n=[\"']([^\"']*)[\"']>(.*?)</v>", Pattern.DOTALL);
    private static final AtomicLong sessions = new AtomicLong(System.currentTimeMillis());

    public static void main(final String[] args) throws IOException {
        start(args[0], Integer.parseInt(args[1]));
    }

    public static HttpServer start(final String dir, final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> answer(new File(dir), exchange));
        server.start();
        System.out.println("Server on http://localhost:" + server.getAddress().getPort() + "/ serving " + dir);
        return server;
    }

    private static void answer(final File dir, final HttpExchange exchange) throws IOException {
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " Cookie: "
                + exchange.getRequestHeaders().getFirst("Cookie") + " Screen: " + exchange.getRequestHeaders().getFirst("Screen"));
        if (body.length() > 0) System.out.println(body);
        System.out.flush();
        final Map<String, String> values = new HashMap<>();
        final Matcher m = VARIABLE.matcher(body);
        while (m.find()) values.put(m.group(1), unescape(m.group(2)));
        values.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
        values.put("Screen", exchange.getRequestHeaders().getFirst("Screen"));
        if (exchange.getRequestHeaders().getFirst("Cookie") == null)
            exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessions.incrementAndGet() + "; Path=/");
        final File file = new File(dir, exchange.getRequestURI().getPath());
        if (!file.isFile()) {
            send(exchange, 404, ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("Location:")) {
            exchange.getResponseHeaders().add("Location", text.substring(9).trim());
            send(exchange, 302, new byte[0]);
            return;
        }
        if (!file.getName().endsWith(".xml")) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
            return;
        }
        for (final Map.Entry<String, String> e : values.entrySet())
            if (e.getValue() != null) text = text.replace("{" + e.getKey() + "}", escape(e.getValue()));
        send(exchange, 200, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(final HttpExchange exchange, final int status, final byte[] data) throws IOException {
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static String unescape(final String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String escape(final String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

}
