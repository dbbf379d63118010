/*
 * Small HTTP client for the launcher's service. Every URL passes through fixUrl, which upgrades
 * the service host to https and percent-encodes unsafe characters. open and post follow up to six
 * redirects themselves: each Location is resolved against the current URL, normalized again, and
 * requested on a new connection with the same method and headers. open hands back the first
 * non-redirect response. get and post accept only 200 and return the body read by readAll as
 * UTF-8.
 */
package pt.almelor.marble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Acesso HTTP basico ao servico do launcher.
 */
public final class Http {

    /** Troca http:// do servico por https://www. e codifica o caminho. */
    public static String fixUrl(String url) {
        // Null gives an empty string rather than an exception.
        if (url == null) {
            return "";
        }
        url = url.trim();
        if (url.startsWith("http://www.gamehost.example")) {
            url = "https://" + url.substring(7);
        } else if (url.startsWith("http://gamehost.example")) {
            url = "https://www." + url.substring(7);
        }
        return encodePath(url);
    }

    /** Codifica caracteres invalidos do caminho sem alterar a estrutura da URL. */
    public static String encodePath(String url) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            // A character outside the BMP is one code point (two chars), encoded as a whole.
            int c = url.codePointAt(i);
            if (c > 0xFFFF) i++;
            if (c == ' ') {
                sb.append("%20");
            } else if (c > 0x7E || c == '"' || c == '<' || c == '>' || c == '\\'
                    || c == '^' || c == '`' || c == '{' || c == '|' || c == '}') {
                for (byte b : new String(Character.toChars(c)).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
            } else {
                sb.appendCodePoint(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the connection for the first non-redirect reply, whatever its status. The caller
     * reads it and must disconnect it.
     */
    public static HttpURLConnection open(String url, String method, long resumeFrom,
                                         int timeoutMs) throws IOException {
        String current = fixUrl(url);
        for (int hops = 0; hops < 6; hops++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(timeoutMs);
            // The read timeout is never below 60 seconds, whatever timeoutMs is.
            conn.setReadTimeout(Math.max(timeoutMs, 60000));
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-Agent", "AlmeLor-Android");
            // Identity encoding keeps byte counts and Range offsets in raw, uncompressed bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // Only a positive offset sends Range; the same header is repeated on each redirect
            // hop.
            if (resumeFrom > 0) {
                conn.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
            }
            // getResponseCode sends the request and waits for the status line.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307 || code == 308) {
                String loc = conn.getHeaderField("Location");
                conn.disconnect();
                if (loc == null) {
                    throw new IOException("redirect without Location");
                }
                current = fixUrl(new URL(new URL(current), loc).toString());
                continue;
            }
            return conn;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Only 200 is accepted; anything else, including a 206 partial reply, throws "HTTP n".
     */
    public static String get(String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = open(url, "GET", 0, timeoutMs);
        try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            return readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The form is encoded once, in the map's iteration order, and the same body is sent again as
     * POST on every hop, including after 303.
     */
    public static String post(String url, Map<String, String> params, int timeoutMs)
            throws IOException {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
        String current = fixUrl(url);
        for (int hops = 0; hops < 6; hops++) {
            HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
            try {
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(timeoutMs);
                conn.setReadTimeout(Math.max(timeoutMs, 30000));
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("User-Agent", "AlmeLor-Android");
                conn.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded; charset=UTF-8");
                // Fixed-length streaming sends the exact Content-Length without buffering the
                // body.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                int code = conn.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM
                        || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER
                        || code == 307 || code == 308) {
                    String loc = conn.getHeaderField("Location");
                    if (loc == null) {
                        throw new IOException("redirect without Location");
                    }
                    current = fixUrl(new URL(new URL(current), loc).toString());
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code);
                }
                return readAll(conn.getInputStream());
            } finally {
                conn.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Reads until end of stream in 16 KiB chunks, closes the stream and decodes the whole result
     * as UTF-8.
     */
    public static String readAll(InputStream in) throws IOException {
        try (InputStream src = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int read;
            while ((read = src.read(chunk)) != -1) {
                buf.write(chunk, 0, read);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
