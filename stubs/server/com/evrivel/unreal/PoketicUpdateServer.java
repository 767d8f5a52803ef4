// Stand-in for the update server, which is not part of this project: a small HTTP server that
// serves the files of one folder by name, honouring "Range: bytes=N-" so that downloads resume.
// Run it on its own with: java stubs/server/com/evrivel/unreal/PoketicUpdateServer.java FOLDER PORT
package com.evrivel.unreal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PoketicUpdateServer {
    /** Each request as "name" or "name bytes=N-", so that a caller can see what was asked for. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    /** Port 0 takes a free port; the server's address tells which. */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                serve(folder, exchange);
            }
        });
        server.start();
        return server;
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String range = exchange.getRequestHeaders().getFirst("Range");
        REQUESTS.add(range == null ? name : name + " " + range);
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        int from = 0;
        int status = 200;
        if (range != null && range.matches("bytes=[0-9]{1,9}-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= bytes.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
        }
        int length = bytes.length - from;
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        exchange.getResponseBody().write(bytes, from, length);
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://localhost:"
                + server.getAddress().getPort() + "/");
    }
}
