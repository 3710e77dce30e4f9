/*
 * Stand-in for the vendor's web server (licence and version), which can't be had here.
 * Run: java stubs/VendorServer.java PORT LATEST
 * It serves 127.0.0.1:PORT as an HTTP proxy would be reached: start the program with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT and its vendor addresses come here.
 * The version address answers {"version":LATEST}; the licence address always refuses.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VendorServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String latest = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/ntkbc/api/version-v2/", exchange -> answer(exchange, "{\"version\":" + latest + "}"));
        server.createContext("/ntkbc/api/licence-v2/", exchange -> answer(exchange, "{\"code\":\"not-valid\"}"));
        server.start();
        System.out.println("VendorServer on 127.0.0.1:" + port + ", latest version " + latest);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

}
