/*
 * Builds and sends the update service's HTTP requests. A caller first calls requestQuery, which
 * posts an encrypted query packet, or requestDownload, which issues a ranged GET. Either call
 * stores a Session that pairs a configured HttpURLConnection with its optional body bytes. execute
 * then connects on the calling thread, while submit connects on a new thread, hands the connection
 * to a ResponseHandler and shuts the session down. LockSession guards the single stored session,
 * which shutdown disconnects and clears.
 */
package com.tallalix.updateself.download;

import android.content.Context;

import com.tallalix.updateself.helper.Logcat;
import com.tallalix.updateself.helper.NetworkHelper;
import com.tallalix.updateself.util.CloseUtils;
import com.google.android.collect.Maps;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.util.Map;

public class RequestBuilder {
    public static final String HOST = "http://ota.example:3051";
    private static final String TAG = "RequestBuilder";
    public static final String URL_FEEDBACK = "http://ota.example:3051";
    public static final String URL_QUERY = "http://ota.example:3051";
    private final byte[] LockSession = new byte[0];
    private Context mContext;
    private Session mSession;

    public interface ResponseHandler {
        void handleResponse(HttpURLConnection connection) throws IOException;
    }

    private class Session {
        final HttpURLConnection connection;
        final byte[] packet;

        Session(HttpURLConnection connection, byte[] packet) {
            this.connection = connection;
            this.packet = packet;
        }
    }

    private RequestBuilder(Context context) {
        this.mContext = context;
    }

    /**
     * Each call creates a new builder, so every instance holds its own session.
     */
    public static RequestBuilder getInstance(Context context) {
        return new RequestBuilder(context);
    }

    private void setSession(Session session) {
        synchronized (this.LockSession) {
            this.mSession = session;
        }
    }

    private Session getSession() {
        Session session;
        synchronized (this.LockSession) {
            session = this.mSession;
        }
        return session;
    }

    /**
     * Without a packet, connect() opens the connection; with one, getOutputStream connects
     * implicitly, and the body is written and the stream closed before the connection is returned
     * for reading. If no request was built, the null session throws NullPointerException here.
     */
    private HttpURLConnection connect(Session session) throws IOException {
        HttpURLConnection connection = session.connection;
        byte[] buffer = session.packet;
        if (buffer == null) {
            connection.connect();
        } else {
            DataOutputStream os = null;
            try {
                os = new DataOutputStream(connection.getOutputStream());
                os.write(buffer);
            } finally {
                CloseUtils.closeQuietly(os);
            }
        }
        return connection;
    }

    /**
     * Runs on the caller's thread and leaves the connection open; nothing here disconnects it, so
     * shutdown must follow once the response is read.
     */
    public HttpURLConnection execute(String caller) throws IOException {
        return connect(getSession());
    }

    /**
     * The session is read before the thread starts, so the thread uses the request stored at call
     * time. Any exception from connecting or handling is logged with caller, and the finally
     * disconnects whatever session is stored when it runs.
     */
    public void submit(final ResponseHandler handler, final String caller) {
        final Session session = getSession();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handler.handleResponse(connect(session));
                } catch (IOException e) {
                    Logcat.w(TAG, "Submitter: " + caller, e);
                } catch (Exception e) {
                    Logcat.w(TAG, "Submitter: " + caller, e);
                } finally {
                    shutdown();
                }
            }
        }).start();
    }

    public void shutdown() {
        synchronized (this.LockSession) {
            if (this.mSession != null) {
                this.mSession.connection.disconnect();
                this.mSession = null;
            }
        }
    }

    /**
     * Only a non-null body produces a packet, which turns on output and sets the content type and
     * Content-Length headers; params become extra request headers, such as Range.
     * ProtocolException and MalformedURLException become IllegalArgumentException, and other
     * IOExceptions propagate.
     */
    private Session buildRequest(String uri, boolean post, Map<String, String> params, int messageCode, Map<String, String> body, String caller) throws IOException {
        try {
            byte[] packet = null;
            if (body != null) {
                packet = buildRequestPacket(messageCode, body, caller);
            }
            HttpURLConnection connection = NetworkHelper.createHttpConnection(this.mContext, uri);
            connection.setRequestMethod(post ? "POST" : "GET");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            if (packet != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("contentType", "utf-8");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", String.valueOf(packet.length));
            }
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            return new Session(connection, packet);
        } catch (ProtocolException e) {
            throw new IllegalArgumentException(e);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private byte[] buildRequestPacket(int messageCode, Map<String, String> body, String caller) {
        // Logs the plaintext body at verbose level before it is packed and encrypted; any failure,
        // including a null map, surfaces as IllegalArgumentException.
        Logcat.v(TAG, new StringBuilder(String.valueOf(caller)).append(" packet payload {").append(" ").append(body.toString()).append(" }").toString());
        try {
            return PacketPolicies.encrypt(PacketPolicies.pack(messageCode, body));
        } catch (NullPointerException e) {
            throw new IllegalArgumentException(e);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * RequestParameter.build must have run, or getParameter throws. The four product and version
     * fields go out as a POST body under MSG_CODE_QUERY, and returning this lets execute or submit
     * be chained.
     */
    public RequestBuilder requestQuery(String uri) throws IOException {
        Map<String, String> properties = Maps.newHashMap();
        RequestParameter parameter = RequestParameter.getParameter();
        properties.put("product", parameter.PRODUCT);
        properties.put("version", parameter.VERSION);
        properties.put("version_display", parameter.VERSION_DISPLAY);
        properties.put("version_release", parameter.VERSION_RELEASE);
        setSession(buildRequest(uri, true, null, PacketPolicies.MSG_CODE_QUERY, properties, "<QUERY>"));
        return this;
    }

    public RequestBuilder requestDownload(String uri, int startPosition) throws IOException {
        Map<String, String> properties = Maps.newHashMap();
        // With no body, messageCode 0 is never packed; startPosition 1024 sends bytes=1024-, which
        // asks for the data from offset 1024 to the end.
        properties.put("Range", String.format("bytes=%d-", startPosition));
        setSession(buildRequest(uri, false, properties, 0, null, "<DOWNLOAD>"));
        return this;
    }
}
