// Stand-in for the robot chat server that MainActivity queries: a small working HTTP server on 127.0.0.1.
// Run: java stubs/RobotServer.java PORT name:password ...
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class RobotServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] user = args[i].split(":", 2);
            users.put(user[0], user[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
                query.put(pair.split("=", 2)[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
            String name = query.getOrDefault("username", "");
            String reply = !"login".equals(query.get("type")) ? name + ", you told me: " + query.get("text")
                    : query.getOrDefault("password", "").equals(users.get(name)) ? "Hello " + name + "!" : "login_false";
            byte[] body = reply.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on 127.0.0.1:" + args[0]);
    }
}
