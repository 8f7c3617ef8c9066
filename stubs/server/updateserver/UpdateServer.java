/*
 * Stand-in for the update servers that com.tallalix.updateself and com.ixvirex.sdk talk to (their
 * hosts are *.example and unreachable). It offers one file with the version facts given on its
 * command line: QueryHandler answers the DES query packet, DroiHandler the sdk's update request, and
 * /download/ serves the file with HTTP Range. Reach it through the JVM's http.proxyHost/http.proxyPort.
 *
 * java updateserver.UpdateServer --apk FILE [--port N] [--version-code N] [--version-name X]
 *     [--policy P] [--update-type T] [--content TEXT]
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.security.MessageDigest;

public class UpdateServer {
    public final File apk;
    public final String md5;
    public final long size;
    public final int versionCode;
    public final String versionName;
    public final int policy;
    public final int updateType;
    public final String content;
    private HttpServer server;

    public UpdateServer(File apk, int versionCode, String versionName, int policy, int updateType, String content)
            throws IOException {
        this.apk = apk;
        this.md5 = md5(apk);
        this.size = apk.length();
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.policy = policy;
        this.updateType = updateType;
        this.content = content;
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/download/", this::download);
        server.createContext("/selfupdate/", new DroiHandler(this));
        server.createContext("/", new QueryHandler(this));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String fileUrl(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host") + "/download/" + apk.getName();
    }

    private void download(HttpExchange ex) throws IOException {
        if (!apk.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only the first number of a Range header is read. An end is ignored, so bytes=100-199
        // gets the rest of the file from byte 100. A suffix range such as bytes=-500 gets the
        // whole file with 200, whereas an HTTP server honouring the range would send only the
        // named bytes with 206.
        if (range != null && range.startsWith("bytes=")) {
            String first = range.substring(6, range.indexOf('-'));
            from = first.isEmpty() ? 0 : Long.parseLong(first);
        }
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
        try (RandomAccessFile in = new RandomAccessFile(apk, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }

    static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        File apk = null;
        int port = 8088, versionCode = 2, policy = 1, updateType = 1;
        String versionName = "2.0", content = "New version";
        for (int i = 0; i + 1 < args.length; i += 2) {
            String v = args[i + 1];
            switch (args[i]) {
                case "--apk": apk = new File(v); break;
                case "--port": port = Integer.parseInt(v); break;
                case "--version-code": versionCode = Integer.parseInt(v); break;
                case "--version-name": versionName = v; break;
                case "--policy": policy = Integer.parseInt(v); break;
                case "--update-type": updateType = Integer.parseInt(v); break;
                case "--content": content = v; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (apk == null || !apk.isFile()) {
            System.err.println("usage: UpdateServer --apk FILE [--port N] [--version-code N] [--version-name X]"
                    + " [--policy P] [--update-type T] [--content TEXT]");
            System.exit(2);
        }
        UpdateServer s = new UpdateServer(apk, versionCode, versionName, policy, updateType, content);
        System.out.println("update server on 127.0.0.1:" + s.start(port) + " offering " + apk
                + " md5 " + s.md5 + " size " + s.size);
    }
}
