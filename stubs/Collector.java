// Replacement for the report server, which can't be had here: listens on 127.0.0.1:PORT, decodes
// each POST body as base64 (line breaks dropped, as android.util.Base64.DEFAULT makes them), prints each
// non-empty line of it (one event's JSON) and answers 200; a body that does not decode gets 400.
// Run: java stubs/Collector.java PORT
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Collector {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            int status = 400;
            if ("POST".equals(exchange.getRequestMethod())) {
                try {
                    String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
                    byte[] body = Base64.getDecoder().decode(text.replaceAll("\\s", ""));
                    for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                        if (!line.isBlank()) System.out.println(line);
                    }
                    status = 200;
                } catch (IllegalArgumentException e) {
                    // not base64: nothing printed
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("collecting on 127.0.0.1:" + args[0]);
    }
}
