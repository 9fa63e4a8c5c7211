/*
 * Stand-in for the player's API server, which can't be had here. It answers on 127.0.0.1 from
 * the files of one folder:
 *   POST /get-player            {"html": the folder's player.html}
 *   POST /get-media-file-urls   {"url": .../media/ID} plus {"audioUrl": .../media/ID-audio} when the
 *                               folder has a file ID-audio; a fileId with no file ID gets 404
 *   GET  /media/NAME            the file NAME, with its Content-Length
 * Every POST must carry a deviceId; the ids seen are kept in deviceIds.
 * Run on its own: java stubs/ApiServer.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class ApiServer {
    public final List<String> deviceIds = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final Path dir;
    private final Gson gson = new Gson();

    public ApiServer(int port, File dir) throws IOException {
        this.dir = dir.toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/get-player", this::getPlayer);
        server.createContext("/get-media-file-urls", this::getMediaFileUrls);
        server.createContext("/media/", this::media);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void getPlayer(HttpExchange exchange) throws IOException {
        if (readRequest(exchange) == null) return;
        Path page = dir.resolve("player.html");
        if (!Files.isRegularFile(page)) {
            answer(exchange, 404, "no player page");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("html", new String(Files.readAllBytes(page), StandardCharsets.UTF_8));
        answer(exchange, 200, answer.toString());
    }

    private void getMediaFileUrls(HttpExchange exchange) throws IOException {
        Map<?, ?> request = readRequest(exchange);
        if (request == null) return;
        String fileId = String.valueOf(request.get("fileId"));
        if (!Files.isRegularFile(mediaFile(fileId))) {
            answer(exchange, 404, "unknown file " + fileId);
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("url", baseUrl() + "/media/" + fileId);
        if (Files.isRegularFile(mediaFile(fileId + "-audio"))) {
            answer.addProperty("audioUrl", baseUrl() + "/media/" + fileId + "-audio");
        }
        answer(exchange, 200, answer.toString());
    }

    private void media(HttpExchange exchange) throws IOException {
        Path file = mediaFile(exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "not found");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file, body);
        } catch (IOException e) {
            // the client went away, as a cancelled download does
        }
    }

    private Path mediaFile(String name) {
        return dir.resolve(Paths.get(name).getFileName().toString());
    }

    /**
     * The request's JSON body, or null after a 400 answer when it has no deviceId.
     */
    private Map<?, ?> readRequest(HttpExchange exchange) throws IOException {
        Map<?, ?> request;
        try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            request = gson.fromJson(body, Map.class);
        }
        if (request == null || request.get("deviceId") == null) {
            answer(exchange, 400, "no deviceId");
            return null;
        }
        deviceIds.add(String.valueOf(request.get("deviceId")));
        return request;
    }

    private void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("API stand-in on " + server.baseUrl() + " serving " + args[1]);
    }
}
