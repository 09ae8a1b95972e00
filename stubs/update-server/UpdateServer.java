// Stand-in for the update server (args: PORT DIR): getVersion answers DIR/<tenantpCode>-<platform>.json with
// "url" added, pointing at DIR/<tenantpCode>-<platform>.apk served here; a missing file answers 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path dir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ManagementPlatform/getVersion", exchange -> {
            String query = "&" + exchange.getRequestURI().getQuery() + "&";
            String name = query.replaceAll(".*&tenantpCode=([^&]*)&.*", "$1") + "-" + query.replaceAll(".*&platform=([^&]*)&.*", "$1");
            Path record = dir.resolve(name + ".json");
            if (!Files.exists(record)) {
                send(exchange, 404, new byte[0]);
                return;
            }
            String json = Files.readString(record).trim().replaceAll("}$", ",\"url\":\"http://127.0.0.1:" + port + "/" + name + ".apk\"}");
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/", exchange -> {
            Path apk = dir.resolve(exchange.getRequestURI().getPath().substring(1));
            boolean found = apk.toString().endsWith(".apk") && Files.isRegularFile(apk);
            send(exchange, found ? 200 : 404, found ? Files.readAllBytes(apk) : new byte[0]);
        });
        server.start();
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
