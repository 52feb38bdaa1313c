// Stand-in for the maker's barcode lookup server: answers the app's mangled lookup requests from
// items.txt (made-up items) and serves the placeholder cover pictures in covers/. JDK only; run
// with: java stubs/lookup/LookupServer.java [port] (stubs/servers.sh does).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class LookupServer {

    static final Path HERE = Paths.get(System.getProperty("stub.dir", "stubs/lookup"));
    static final Map<String, String[]> ITEMS = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(HERE.resolve("items.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                String[] item = line.split("\\|", -1);
                ITEMS.put(item[0] + "|" + item[1], item);
            }
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lookup", LookupServer::lookup);
        server.createContext("/covers/", LookupServer::cover);
        server.start();
        System.out.println("Lookup stand-in on port " + port + " with " + ITEMS.size() + " items");
    }

    /** Undoes the app's request encoding: the 6-character rotation, base64, 10 prefix bytes, raw deflate. */
    static String unmangle(String mangled) throws Exception {
        String rotated = mangled.substring(mangled.length() - 6) + mangled.substring(0, mangled.length() - 6);
        byte[] data = Base64.getDecoder().decode(rotated);
        Inflater inflater = new Inflater(true);
        inflater.setInput(data, 10, data.length - 10);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                break;
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** The reply form the app reads: raw deflate, then base64. */
    static String reply(String text) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(text.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished())
            out.write(buffer, 0, deflater.deflate(buffer));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static void lookup(HttpExchange exchange) throws IOException {
        try {
            String request = unmangle(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim());
            Map<String, String> fields = new HashMap<>();
            for (String pair : request.split("&")) {
                String[] field = pair.split("=", 2);
                fields.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
            }
            String[] item = ITEMS.get(fields.get("barcode") + "|" + fields.get("type"));
            if (item == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            Properties details = new Properties();
            details.setProperty("title", item[2]);
            details.setProperty("details", item[3]);
            if (!item[4].isEmpty())
                details.setProperty("image", "covers/" + item[4]);
            StringWriter text = new StringWriter();
            details.store(text, null);
            send(exchange, 200, "text/plain", reply(text.toString()).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void cover(HttpExchange exchange) throws IOException {
        Path file = HERE.resolve("covers").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (Files.isRegularFile(file))
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        else
            send(exchange, 404, "text/plain", new byte[0]);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
