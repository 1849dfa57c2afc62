// Stand-in for the app owner's upload server, which this library talks to; it is not part of the
// library. Run: java stubs/UploadServer.java PORT [DIR]
// POST /upload (multipart): stores each file part in DIR and answers {"url": "<stored name>"}.
// POST /submit (JSON): keeps the body in DIR/submissions.log, prints it and answers 200.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicInteger;

public class UploadServer {
    private static final AtomicInteger STORED = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Files.createDirectories(Path.of(args.length > 1 ? args[1] : "uploads"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/upload", exchange -> upload(exchange, dir));
        server.createContext("/submit", exchange -> submit(exchange, dir));
        server.start();
        System.out.println("upload server on http://127.0.0.1:" + port + ", storing in " + dir.toAbsolutePath());
    }

    private static void upload(HttpExchange exchange, Path dir) throws IOException {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!"POST".equals(exchange.getRequestMethod()) || at < 0) {
            reply(exchange, 400, "{\"error\": \"multipart POST expected\"}");
            return;
        }
        // ISO-8859-1 maps each byte to one char, so file bytes survive the string search.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(at + 9).replace("\"", "");
        String stored = null;
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int name = part.indexOf("filename=\"");
            if (headerEnd < 0 || name < 0 || name > headerEnd) continue;
            String fileName = part.substring(name + 10, part.indexOf('"', name + 10));
            String field = part.substring(part.indexOf("name=\"") + 6, part.indexOf('"', part.indexOf("name=\"") + 6));
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            stored = STORED.incrementAndGet() + "-" + Path.of(fileName).getFileName();
            Files.write(dir.resolve(stored), content);
            System.out.println("stored " + stored + " (field " + field + ", " + content.length + " bytes, Authorization: "
                    + exchange.getRequestHeaders().getFirst("Authorization") + ")");
        }
        if (stored == null) reply(exchange, 400, "{\"error\": \"no file part\"}");
        else reply(exchange, 200, "{\"url\": \"" + stored + "\"}");
    }

    private static void submit(HttpExchange exchange, Path dir) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Files.writeString(dir.resolve("submissions.log"), body + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("submission: " + body);
        reply(exchange, 200, "{}");
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
