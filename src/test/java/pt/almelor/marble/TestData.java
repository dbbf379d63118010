package pt.almelor.marble;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import pt.almelor.stubserver.StubServer;

/** The stand-in server's data for the tests, and games installed from it. */
final class TestData {

    /** A copy of the shipped server data that a test may change. */
    static File copyShipped(TemporaryFolder tmp) throws IOException {
        File data = tmp.newFolder("server");
        copyTree(StubServer.shippedData(), data);
        return data;
    }

    static void copyTree(File src, File dest) throws IOException {
        if (src.isDirectory()) {
            File[] kids = src.listFiles();
            if (kids != null) for (File k : kids) copyTree(k, new File(dest, k.getName()));
        } else {
            dest.getParentFile().mkdirs();
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The game as the server lists it (base client and updates) in the game folder. */
    static void installGame(File data, File root) throws IOException {
        copyTree(new File(data, "files/base-client"), root);
        copyTree(new File(data, "files/push-updates"), root);
    }

    /** A test's stand-in server on its own copy of the shipped data, and the app's game folder. */
    static final class Served extends ExternalResource {
        final TemporaryFolder tmp = new TemporaryFolder();
        File data, root;
        StubServer server;

        @Override
        protected void before() throws Throwable {
            tmp.create();
            data = copyShipped(tmp);
            server = StubServer.start(data);
            root = GameSetup.getGameRoot(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void after() {
            server.stop();
            tmp.delete();
        }
    }
}
