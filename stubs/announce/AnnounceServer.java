// Stand-in for the maker's announcement server, which can't be had here. It answers
// GET /flash/pc/msg (what Controller.initialize fetches from site.example) with {"msg":"<text>"}.
// Run: java stubs/announce/AnnounceServer.java [port, 80 by default] [text]
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AnnounceServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String text = args.length > 1 ? args[1] : "欢迎使用闪电下载";
        String escaped = text.replace("\\", "\\\\").replace("\"", "\\\"");
        byte[] body = ("{\"msg\":\"" + escaped + "\"}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/flash/pc/msg", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("announcement stand-in on 127.0.0.1:" + port);
    }
}
