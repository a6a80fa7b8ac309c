// Stand-in for Firebase Cloud Storage's FirebaseStorage: uploaded objects stay in this process's memory
// and are served over HTTP on 127.0.0.1 (a port the system picks, started on first need) so that their
// download URLs load like real ones.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every instance in the process shares one static map of uploaded objects keyed by "bucket/path",
 * so nothing leaves the process; a loopback HTTP server, which port() starts on its first call and
 * keeps for later calls, serves those objects in place of Firebase's download hosts.
 */
public class FirebaseStorage {
    /** Objects by "bucket/path". */
    static final Map<String, Blob> objects = new ConcurrentHashMap<>();
    /** Daemon threads for uploads and for the HTTP server. */
    static final ExecutorService worker = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "storage-stand-in");
        t.setDaemon(true);
        return t;
    });
    private static HttpServer server;

    final String bucket;

    private FirebaseStorage(String bucket) {
        this.bucket = bucket;
    }

    public static FirebaseStorage getInstance(String url) {
        return new FirebaseStorage(url.replaceFirst("^gs://", "").replaceAll("/+$", ""));
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    static final class Blob {
        final byte[] data;
        final String contentType;

        Blob(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    static String guessContentType(String path) {
        String type = URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "application/octet-stream";
    }

    static synchronized int port() throws Exception {
        if (server == null) {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setExecutor(worker);
            s.createContext("/", FirebaseStorage::serve);
            // Started from a daemon thread, so its dispatcher thread is a daemon too.
            worker.submit(s::start).get();
            server = s;
        }
        return server.getAddress().getPort();
    }

    /** GET or HEAD of /bucket/path, with an optional single "Range: bytes=from-[to]". */
    private static void serve(HttpExchange ex) throws IOException {
        Blob blob = objects.get(ex.getRequestURI().getPath().substring(1));
        if (blob == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        int total = blob.data.length, from = 0, to = total - 1, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] parts = range.substring(6).split("-", -1);
            from = Integer.parseInt(parts[0]);
            if (!parts[1].isEmpty()) to = Math.min(to, Integer.parseInt(parts[1]));
            if (from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
        }
        int length = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", blob.contentType);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, length == 0 ? -1 : length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(blob.data, from, length);
            }
        }
        ex.close();
    }
}
