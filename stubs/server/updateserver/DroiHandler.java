/*
 * Stand-in for com.ixvirex.sdk's update server: answers UpdateApiClient's JSON requests with the
 * facts of UpdateServer's file.
 *   POST /selfupdate/check {versionCode, versionName, package, channel, appId, key}
 *     -> {errorCode, updateType, versionCode, versionName, size, content, url}
 *     errorCode 1 when the file is gone; updateType 0 when the client's versionCode is not older.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class DroiHandler implements HttpHandler {
    private final UpdateServer server;

    public DroiHandler(UpdateServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JSONObject reply;
        try {
            JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            req.getString("key");
            if (path.endsWith("/check")) {
                boolean older = req.getInt("versionCode") < server.versionCode;
                reply = new JSONObject().put("errorCode", server.apk.isFile() ? 0 : 1)
                        .put("updateType", older ? server.updateType : 0)
                        .put("versionCode", server.versionCode).put("versionName", server.versionName)
                        .put("size", server.size).put("content", server.content)
                        .put("url", server.fileUrl(ex));
            } else {
                send(ex, 404, "no such request");
                return;
            }
        } catch (JSONException e) {
            send(ex, 400, e.getMessage());
            return;
        }
        send(ex, 200, reply.toString());
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
