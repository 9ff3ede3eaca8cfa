/*
 * Stand-in for the app's API server, which can't be had here. It answers APiService's four calls
 * (misc get_currency, misc get_adviser, article get, misc add_adviser_log) from its own data file,
 * stubs/api/data.json, serves the files that the replies point at from stubs/api/files/, and records
 * the adviser logs it gets. Tests and the start command run it on a free loopback port.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiServer {

    private final Gson gson = new Gson();
    private final File root;
    private final Map<String, List<Map<String, String>>> data;
    private final HttpServer server;
    /** Each API call handled, as "c argument", such as "add_adviser_log 7". */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    public ApiServer(File root) throws IOException {
        this.root = root;
        this.data = gson.fromJson(new String(Files.readAllBytes(new File(root, "data.json").toPath()), StandardCharsets.UTF_8),
                new TypeToken<Map<String, List<Map<String, String>>>>() {}.getType());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, for RetrofitUtil's setting. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.nanoTime();
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/files/")) {
            File file = new File(root, path.substring(1));
            if (!file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/vnd.android.package-archive",
                        Files.readAllBytes(file.toPath()));
            }
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String call = params.get("m") + "/" + params.get("c");
        Object reply;
        switch (call) {
            case "misc/get_currency":
                calls.add("get_currency");
                reply = data.get("currencies");
                break;
            case "misc/get_adviser":
                calls.add("get_adviser " + params.get("type"));
                reply = find("advisers", "type", params.get("type"));
                break;
            case "misc/add_adviser_log":
                calls.add("add_adviser_log " + params.get("aid"));
                System.out.println("API replacement: adviser log for adviser " + params.get("aid"));
                reply = find("advisers", "id", params.get("aid"));
                break;
            case "article/get":
                calls.add("get " + params.get("id"));
                reply = find("articles", "id", params.get("id"));
                break;
            default:
                send(exchange, 404, "text/plain", ("no call " + call).getBytes(StandardCharsets.UTF_8));
                return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", reply == null ? "404" : "200");
        body.put("msg", reply == null ? "no such " + call : "success");
        body.put("time", (System.nanoTime() - start) / 1e9);
        body.put("data", reply);
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, String> find(String table, String field, String value) {
        for (Map<String, String> row : data.get(table)) {
            if (row.get(field).equals(value)) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
