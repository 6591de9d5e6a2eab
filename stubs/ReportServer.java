// Stand-in for the analytics report and config server, which can't be had here: a small working
// replacement on the JDK's HTTP server, on this machine only. It prints each batch posted to it
// (header and events, gunzipped when sent gzipped) and answers 200 with {"status":"ok"}; it serves
// the config file it was given to GET requests (404 without one).
// Run: java stubs/ReportServer.java PORT [config.json]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;

public class ReportServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        byte[] config = args.length > 1 ? Files.readAllBytes(Path.of(args[1])) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            if ("GET".equals(exchange.getRequestMethod())) {
                System.out.println("GET " + exchange.getRequestURI());
                answer(exchange, config == null ? 404 : 200, config == null ? "{}".getBytes(StandardCharsets.UTF_8) : config);
                return;
            }
            InputStream in = exchange.getRequestBody();
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " batch: " + body);
            answer(exchange, 200, "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("report server on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
