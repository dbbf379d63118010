/*
 * Tests Http's URL fixing, its following of redirects by hand and its error messages against a
 * local stub server that is started before each test and stopped after it. startServer adds three
 * redirect routes on top of the shipped data. The first leads to a real archive, the second to the
 * vision path on the game host, and the third back to itself. Requests to downloads.example land
 * in server.requests, so the tests can check which request line and headers reached the final
 * target.
 */
package pt.almelor.marble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pt.almelor.stubserver.StubServer;

/** Http: URL fixing, redirects followed by hand (method, form and Range kept) and errors. */
@RunWith(RobolectricTestRunner.class)
public class HttpTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets a new server with the same shipped files, so the routes added below start
        // from the same state every time.
        server = StubServer.start(StubServer.shippedData());
        redirect("/moved", "/files/base-client/Data/common.MPQ", 302);
        // The POST test goes through this 303; the realm JSON it expects shows the form still
        // reached the target after the hop.
        redirect("/old-vision/", "https://www.gamehost.example/vision/", 303);
        // A 307 back to the same path never ends, so Http has to give up;
        // endlessRedirectsAndErrorsFail expects the "too many redirects" message.
        redirect("/loop", "/loop", 307);
    }

    /**
     * Answers every request on path with the status and Location header and no body, since -1 as
     * the length tells the exchange there is none.
     */
    private void redirect(String path, String location, int code) {
        server.http.createContext(path, ex -> {
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(code, -1);
            ex.close();
        });
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void urlsOfTheGameHostBecomeHttpsAndPathsAreEncoded() {
        // The leading space is trimmed, the host without www gains it, http becomes https and the
        // space becomes %20; é goes out as its UTF-8 bytes %C3%A9, and null yields an empty
        // string.
        assertEquals("https://www.gamehost.example/a%20b", Http.fixUrl(" http://gamehost.example/a b"));
        assertEquals("https://www.gamehost.example/%C3%A9", Http.fixUrl("http://www.gamehost.example/é"));
        assertEquals("", Http.fixUrl(null));
    }

    @Test
    public void redirectsKeepTheRangeAndTheForm() throws Exception {
        // The recorded request shows this 3 as the Range start, so the server answers 206 with the
        // archive from byte 3 on.
        HttpURLConnection c = Http.open("https://downloads.example/moved", "GET", 3, 5000);
        try {
            assertEquals(206, c.getResponseCode());
            assertEquals("nd-in base archive\n", Http.readAll(c.getInputStream()));
        } finally {
            c.disconnect();
        }
        // This request line is checked after the 302 hop, so it proves the Range header was sent
        // to the new path too.
        assertTrue(server.requests.contains("GET /files/base-client/Data/common.MPQ Range: bytes=3-"));
        String realm = Http.post("https://downloads.example/old-vision/",
                Collections.singletonMap("execute", "108"), 5000);
        assertEquals("{\"realmlist_address\":\"realm.gamehost.example\"}", realm);
    }

    @Test
    public void endlessRedirectsAndErrorsFail() throws Exception {
        try {
            // Every hop leads back to /loop, so the redirect count runs out and an IOException is
            // thrown instead of a result.
            Http.get("https://downloads.example/loop", 5000);
            fail();
        } catch (IOException e) {
            assertEquals("too many redirects", e.getMessage());
        }
        try {
            // A missing file is not returned as a body: the 404 becomes an IOException whose
            // message is "HTTP 404".
            Http.get("https://downloads.example/files/none", 5000);
            fail();
        } catch (IOException e) {
            assertEquals("HTTP 404", e.getMessage());
        }
    }
}
