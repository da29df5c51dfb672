/*
 * Stand-in for the maker's inbox server, which can't be had here: a small local replacement that
 * answers Inbox's GET /apps/forma/api/inbox.php?device=…&v=… on loopback with the JSON in a data
 * file (ok, msgs as [{id, title, body}], latest, msg, url). The operator edits that file; it is
 * read again on each request. Each request is logged on standard output.
 *
 * Run: java stubs/inbox/InboxServer.java [port, 0 for any free one] [data file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class InboxServer {

    static final String PATH = "/apps/forma/api/inbox.php";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/inbox/inbox.json");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, ex -> answer(ex, data));
        server.start();
        System.out.println("inbox on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }

    private static void answer(HttpExchange ex, Path data) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        System.out.println("GET " + ex.getRequestURI());
        boolean asked = ex.getRequestMethod().equals("GET") && ex.getRequestURI().getPath().equals(PATH)
                && query != null && query.matches("(.*&)?device=[^&]+(&.*)?");
        byte[] body = (asked ? Files.readString(data) : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(asked ? 200 : 400, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
