// Stand-in for the lottery's HTTP/JSON API, which can't be had here. It serves the four endpoints that
// ApiClient calls, computing each answer from the query and the data file (api-data.tsv beside this
// file). JDK only, on 127.0.0.1. Start it alone from the project's folder with
//   java stubs/server/stubserver/ApiServer.java <port> [datafile] [versionCode]
// where versionCode replaces the latest app version that the data file gives.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class ApiServer {
    public static final String DATA_FILE = "stubs/server/stubserver/api-data.tsv";

    private final List<String[]> lotteries = new ArrayList<>();
    private final List<String[]> draws = new ArrayList<>();
    private final List<String[]> tickets = new ArrayList<>();
    private String[] version;

    private ApiServer(List<String> lines) {
        for (String line : lines) {
            // Blank lines and lines starting with # are skipped. Fields are tab-separated, and
            // field 0 names the record kind.
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] record = line.split("\t");
            switch (record[0]) {
                // A later version line replaces an earlier one.
                case "version": version = record; break;
                case "lottery": lotteries.add(record); break;
                case "draw": draws.add(record); break;
                case "ticket": tickets.add(record); break;
                // An unknown kind stops start with the offending line.
                default: throw new IllegalArgumentException("Unknown record: " + line);
            }
        }
    }

    public static HttpServer start(int port, String dataFile, Integer versionCode) throws IOException {
        ApiServer api = new ApiServer(Files.readAllLines(Path.of(dataFile)));
        // Replaces only the version code in field 1. The version name still comes from the file.
        if (versionCode != null) api.version[1] = versionCode.toString();
        // Binds to loopback only. Backlog 0 takes the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context covers everything under /api/. handle routes by exact path and answers 404
        // otherwise.
        server.createContext("/api/", api::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : DATA_FILE,
                args.length > 2 ? Integer.valueOf(args[2]) : null);
        System.out.println("Lottery API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/api");
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                // The limit of 2 keeps any '=' inside a value, and a name with no '=' gets "".
                // Only values are decoded, and for a repeated name the last one wins.
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        String body;
        int status = 200;
        switch (exchange.getRequestURI().getPath()) {
            case "/api/lotteries":
                StringJoiner array = new StringJoiner(",", "[", "]");
                for (String[] l : lotteries) {
                    // Lottery fields are 1 id, 2 name, 3 cost, 4 character. Id and cost go out
                    // unquoted as JSON numbers, so the file must hold numeric text there.
                    array.add("{\"id\":" + l[1] + ",\"name\":" + quote(l[2]) + ",\"cost\":" + l[3]
                            + ",\"character\":" + quote(l[4]) + "}");
                }
                body = array.toString();
                break;
            case "/api/app/version":
                body = "{\"version\":" + version[1] + ",\"name\":" + quote(version[2]) + "}";
                break;
            case "/api/tickets/by_number":
                // Tickets are keyed on field 3, the number, here and on field 4, the barcode,
                // below.
                body = ticket(query, 3, query.get("ticketNumber"));
                break;
            case "/api/tickets/by_barcode":
                body = ticket(query, 4, query.get("barcode"));
                break;
            default:
                status = 404;
                body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // Length -1 tells HttpServer there is no body, which covers both 404 and the empty
        // unknown-draw answer.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The ticket of the queried draw whose field at keyIndex (3: number, 4: barcode) equals key: a
     * winning ticket in full, any other without number and win amount; an unknown draw gives "".
     */
    private String ticket(Map<String, String> query, int keyIndex, String key) {
        String lotteryId = query.get("lotteryId");
        String drawNumber = query.get("drawNumber");
        for (String[] d : draws) {
            // Ids are compared as text, so draw "042" does not match "42", and a missing parameter
            // matches no draw.
            if (!d[1].equals(lotteryId) || !d[2].equals(drawNumber)) continue;
            String lotteryName = lotteries.stream().filter(l -> l[1].equals(lotteryId)).findFirst().get()[2];
            StringBuilder json = new StringBuilder("{\"lotteryId\":" + lotteryId + ",\"drawNumber\":" + drawNumber
                    + ",\"lotteryName\":" + quote(lotteryName) + ",\"drawDate\":" + quote(d[3])
                    + ",\"drawResults\":" + quote(d[4]));
            // A barcode query echoes its barcode even when no ticket matches. A number query gets
            // one only from a matching ticket.
            String barcode = query.get("barcode");
            for (String[] t : tickets) {
                if (t[1].equals(lotteryId) && t[2].equals(drawNumber) && t[keyIndex].equals(key)) {
                    json.append(",\"number\":").append(t[3]).append(",\"winAmount\":").append(t[5]);
                    barcode = t[4];
                }
            }
            if (barcode != null) json.append(",\"barcode\":").append(quote(barcode));
            return json.append("}").toString();
        }
        return "";
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') quoted.append('\\').append(c);
            else if (c < ' ') quoted.append(String.format("\\u%04x", (int) c));
            else quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
