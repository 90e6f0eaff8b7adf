/*
 * Runs a small HTTP/1.1 responder on loopback port 3213, with one background thread that accepts
 * and answers connections one at a time. start stores the context and binds the socket once.
 * handle reads only the request line. It routes /qishui-login/open to opening the login activity,
 * and other /qishui-login/ GET paths to app assets of the same relative path. Anything else, or a
 * missing asset, gets a 404 with an empty body.
 */
package top.norrarel.foliaios;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The local server on 127.0.0.1:3213: the login page and the route that opens it. */
public class QishuiProxyServer {
    private static volatile Context context;
    private static ServerSocket server;

    /** Binds the server once; a later call only keeps the newest context. */
    public static synchronized void start(Context appContext) {
        context = appContext;
        // Later calls return here after swapping the context, so only one accept thread is ever
        // created.
        if (server != null) return;
        try {
            server = new ServerSocket(3213, 16, InetAddress.getByName("127.0.0.1"));
        } catch (Exception e) {
            // A failed bind leaves server null, so a later start call tries again.
            return;
        }
        new Thread(() -> {
            while (true) {
                // Each socket is closed after handle, matching Connection: close; an exception
                // drops only that connection and the loop keeps accepting.
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (Exception ignored) {
                }
            }
        }).start();
    }

    private static void handle(Socket socket) throws Exception {
        String line = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
        // Splitting on space or '?' keeps the path without its query, e.g. "GET
        // /qishui-login/login.html?a=1 HTTP/1.1" gives "/qishui-login/login.html".
        String path = line != null && line.startsWith("GET /qishui-login/") ? line.split("[ ?]")[1] : "";
        String status = "404 Not Found";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (path.equals("/qishui-login/open")) {
            QishuiLoginActivity.open(context);
            status = "200 OK";
        } else if (!path.isEmpty()) {
            // Dropping the leading slash maps "/qishui-login/login.html" to asset
            // "qishui-login/login.html".
            try (InputStream asset = context.getAssets().open(path.substring(1))) {
                byte[] buffer = new byte[8192];
                for (int n; (n = asset.read(buffer)) > 0; ) body.write(buffer, 0, n);
                status = "200 OK";
            } catch (Exception ignored) {
            }
        }
        // Content-Length is the buffered body size, which is zero for /open and for a 404.
        socket.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + body.size() + "\r\nConnection: close\r\n\r\n").getBytes());
        body.writeTo(socket.getOutputStream());
    }
}
