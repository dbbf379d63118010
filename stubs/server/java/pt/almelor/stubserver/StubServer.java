package pt.almelor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's servers (downloads, game host, updates, packs): one HTTPS server on
 * 127.0.0.1:443 that computes its answers from a data folder:
 * <ul>
 * <li>{@code POST /vision/ execute=106}: the manifest of every file under files/ (base-client/ is
 * the base, base-hd/ the HD files, push-updates/ the updates, any other folder plain files), each
 * file's path below its folder being its TargetPath; the files at {@code GET /files/...}, with
 * Range (206);</li>
 * <li>{@code POST /vision/ execute=108}: the realmlist address of realmlist.txt;</li>
 * <li>{@code GET /downloads/<name>}: the files of downloads/, and {@code <folder>.zip} zipped from
 * the folder of that name there.</li>
 * </ul>
 * The names reach it through -Djdk.net.hosts.file, its certificate (target/tls/server.p12, made by
 * the build) is trusted through -Djavax.net.ssl.trustStore. Start it inside the Robolectric
 * sandbox: a TLS context made before Robolectric installs its security provider fails.
 */
public final class StubServer {
    public final HttpsServer http;
    public final File data;
    /** Each request as "METHOD path", with " Range: ..." when one was asked. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StubServer(File data) throws Exception {
        this.data = data;
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ctx));
        http.createContext("/vision/", this::vision);
        http.createContext("/files/", ex -> sendFile(ex, new File(data, path(ex))));
        http.createContext("/downloads/", this::downloads);
    }

    /** Serves the data folder until stop(). */
    public static StubServer start(File data) throws Exception {
        StubServer server = new StubServer(data);
        server.http.start();
        return server;
    }

    /** The data folder shipped in stubs/server/data. */
    public static File shippedData() {
        return new File("stubs/server/data");
    }

    public void stop() {
        http.stop(0);
    }

    private String path(HttpExchange ex) {
        String range = ex.getRequestHeaders().getFirst("Range");
        String p = ex.getRequestURI().getPath();
        requests.add(ex.getRequestMethod() + " " + p + (range != null ? " Range: " + range : ""));
        return p.substring(1);
    }

    private void vision(HttpExchange ex) throws IOException {
        path(ex);
        String execute = "";
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("execute")) execute = URLDecoder.decode(kv[1], "UTF-8");
        }
        try {
            if (execute.equals("106")) {
                JSONArray list = new JSONArray();
                File files = new File(data, "files");
                File[] kinds = files.listFiles();
                if (kinds != null) for (File kind : kinds) manifest(kind, kind, list);
                send(ex, 200, list.toString().getBytes(StandardCharsets.UTF_8));
            } else if (execute.equals("108")) {
                String realm = new String(Files.readAllBytes(new File(data, "realmlist.txt").toPath()),
                        StandardCharsets.UTF_8).trim();
                send(ex, 200, new JSONObject().put("realmlist_address", realm).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 400, "unknown execute".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void manifest(File kind, File f, JSONArray out) throws Exception {
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) manifest(kind, k, out);
            return;
        }
        String rel = kind.toURI().relativize(f.toURI()).getPath();
        String url = "https://downloads.example/files/" + kind.getName() + "/" + rel;
        out.put(new JSONObject().put("Name", f.getName()).put("Size", f.length())
                .put("Timestamp", f.lastModified() / 1000)
                .put("IsBase", kind.getName().equals("base-client"))
                .put("IsHD", kind.getName().equals("base-hd"))
                .put("IsUpdate", kind.getName().equals("push-updates"))
                .put("TargetPath", rel.replace('/', '\\')).put("Url", url));
    }

    private void downloads(HttpExchange ex) throws IOException {
        File f = new File(data, path(ex));
        File folder = new File(f.getParentFile(), f.getName().replaceAll("\\.zip$", ""));
        if (!f.exists() && f.getName().endsWith(".zip") && folder.isDirectory()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(buf)) {
                zipInto(zip, folder, folder);
            }
            send(ex, 200, buf.toByteArray());
        } else {
            sendFile(ex, f);
        }
    }

    private static void zipInto(ZipOutputStream zip, File base, File f) throws IOException {
        File[] kids = f.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.isDirectory()) {
                zipInto(zip, base, k);
                continue;
            }
            zip.putNextEntry(new ZipEntry(base.toURI().relativize(k.toURI()).getPath()));
            zip.write(Files.readAllBytes(k.toPath()));
            zip.closeEntry();
        }
    }

    /** The file, or from the Range's first byte on (206); 416 past its end, 404 when missing. */
    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = f.length(), from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.matches("bytes=\\d+-");
        if (partial) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(partial ? 206 : 200, length - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        ex.close();
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        ex.close();
    }
}
