// Stand-in for the cross-promotion ad server of com.solritia.appacheads (it can't be had here).
// A separate program, started from the project root: java stubs/adserver/AdServer.java PORT [CLICK_LOG]
// The app reaches it as its HTTP proxy (http.proxyHost/http.proxyPort on this machine), so the
// addresses in the code stay as they are. It answers
//   GET /api/{startscreen|games}/KEY/LANG/  with the ad of ad.json beside it: {"url","caption","image"}
//   GET /api/{startscreen|games}/KEY/       a click report, appended to CLICK_LOG
//   GET /img/ad.png                          the ad's image, ad.png beside it
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdServer {
    private static final Pattern AD = Pattern.compile("/api/(startscreen|games)/([^/]+)/([^/]+)/");
    private static final Pattern CLICK = Pattern.compile("/api/(startscreen|games)/([^/]+)/");

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get("stubs", "adserver");
        String ad = new String(Files.readAllBytes(dir.resolve("ad.json")), StandardCharsets.UTF_8);
        byte[] image = Files.readAllBytes(dir.resolve("ad.png"));
        Path clickLog = args.length > 1 ? Paths.get(args[1]) : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String host = exchange.getRequestURI().getHost() != null ? exchange.getRequestURI().getHost()
                    : exchange.getRequestHeaders().getFirst("Host");
            Matcher m;
            if ((m = AD.matcher(path)).matches()) {
                String imageUrl = "http://" + host + "/img/ad.png";
                send(exchange, 200, "application/json", ad.trim().replaceFirst("}$",
                        ", \"image\": \"" + imageUrl + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if ((m = CLICK.matcher(path)).matches()) {
                System.out.println("click " + m.group(1) + " " + m.group(2));
                if (clickLog != null) {
                    Files.write(clickLog, (m.group(1) + " " + m.group(2) + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/img/ad.png")) {
                send(exchange, 200, "image/png", image);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("ad server stand-in on 127.0.0.1:" + args[0]);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
