/*
 * Stand-in for the query side of com.tallalix.updateself's update server: reads the DES packet that
 * RequestBuilder posts ({"head": header text, "body": JSON}, zero-padded, DES/ECB) and answers with a
 * packet of the same form whose body describes the server's file.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class QueryHandler implements HttpHandler {
    static final String KEY = "KEY_HERE";
    static final int MSG_CODE_QUERY = 103001;
    private final UpdateServer server;

    public QueryHandler(UpdateServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        try {
            JSONObject request = new JSONObject(new String(des(Cipher.DECRYPT_MODE, ex.getRequestBody().readAllBytes()),
                    StandardCharsets.UTF_8).trim());
            String head = request.getString("head");
            // the product and version asked about tell which update applies
            JSONObject query = new JSONObject(request.getString("body"));
            if (!"POST".equals(ex.getRequestMethod()) || new JSONObject(head).getInt("mcd") != MSG_CODE_QUERY
                    || !query.has("product") || !query.has("version")) {
                throw new IllegalArgumentException("not a query: " + head);
            }
            JSONObject body = new JSONObject().put("verCode", server.versionCode).put("title", server.versionName)
                    .put("content", server.content).put("policy", server.policy).put("fileUrl", server.fileUrl(ex))
                    .put("md5", server.md5).put("size", server.size);
            reply = des(Cipher.ENCRYPT_MODE, new JSONObject().put("head", head).put("body", body.toString())
                    .toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException | IllegalArgumentException | java.security.GeneralSecurityException e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** DES/ECB without padding; data is zero-padded to a multiple of 8 bytes. */
    static byte[] des(int mode, byte[] data) throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes())));
        return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
    }
}
