/*
 * Stand-in for the enterprise WeChat message gateway, which can't be had here: it receives what
 * MsgApi posts and prints each message with its recipient and tool. Start it with
 * `java stubs/MsgGateway.java [port]` (8081 by default, the port in app.properties).
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MsgGateway {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/send", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("message " + body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("message gateway stand-in listening on port " + port);
    }
}
