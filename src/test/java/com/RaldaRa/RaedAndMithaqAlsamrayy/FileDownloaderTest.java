/*
 * Runs FileDownloader against a local HTTP server and checks its broadcasts, the files it leaves
 * in the cache folder and its cancel rules. The handler records the Accept header, counts down hit
 * and then blocks on go. go is already complete unless a test replaces it, which lets a test hold
 * a download in the middle of its request. Paths ending in .html get an HTML content type, paths
 * ending in gone get a 404, and every response carries the five bytes "sound".
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.*;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String E = "com.example.audioapp.extra.", B = "com.example.audioapp.FileDownloader.broadcast.";
    Context app = RuntimeEnvironment.getApplication();
    File dir = app.getCacheDir();
    /**
     * Counted down by the first request that reaches the server; later requests find it already at
     * zero.
     */
    CountDownLatch hit = new CountDownLatch(1);
    /**
     * Already complete, so requests answer at once; the cancel test swaps in an incomplete future
     * before it sends anything.
     */
    CompletableFuture<?> go = CompletableFuture.completedFuture(null);
    HttpServer server;
    String accept;
    List<Intent> got;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            accept = x.getRequestHeaders().getFirst("Accept");
            hit.countDown();
            go.join();
            String path = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "Text/HTML; charset=utf-8" : "audio/mpeg");
            x.sendResponseHeaders(path.endsWith("gone") ? 404 : 200, 5);
            x.getResponseBody().write("sound".getBytes());
            x.close();
        });
        server.start();
        got = Host.record(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
    }

    @After
    public void tearDown() {
        Host.reset();
        server.stop(0);
    }

    Intent get(String path) {
        // TO_PATH names the folder, and the file takes the URL's last segment, so "a/song.mp3" is
        // saved as song.mp3.
        return new Intent(app, FileDownloader.class).putExtra(E + "TO_PATH", dir.getPath())
                .putExtra(E + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path);
    }

    String seen() {
        // Short action names in arrival order, e.g. "DOWNLOADING,PROGRESS,DOWNLOADED".
        return got.stream().map(i -> i.getAction().substring(B.length())).collect(Collectors.joining(","));
    }

    String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void downloadsIntoFolder() throws Exception {
        Host.start(get("a/song.mp3").putExtra(E + "ACCEPT_HEADER", "audio/*"));
        assertEquals("audio/*", accept);
        assertEquals("DOWNLOADING,PROGRESS,DOWNLOADED", seen());
        // Progress and total are both 5: the body's bytes and the declared length.
        assertEquals(5, got.get(1).getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals(5, got.get(1).getLongExtra(E + "TOTAL_BYTES", 0));
        assertEquals(dir + "/song.mp3", got.get(2).getStringExtra(E + "TO_PATH"));
        assertEquals("sound", read("song.mp3"));
    }

    @Test
    public void refusedFailedKeptOrInvalid() throws Exception {
        // The server sends "Text/HTML; charset=utf-8" against the refused "text/html", so the
        // match ignores case and the parameter, and the error message keeps the server's spelling.
        Host.start(get("page.html").putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(List.of("text/html"))));
        Host.start(get("gone"));
        Files.write(new File(dir, "old.mp3").toPath(), "old".getBytes());
        // With OVERWRITE false and old.mp3 present, only DOWNLOADED is sent, without a fetch, and
        // "old" stays.
        Host.start(get("old.mp3").putExtra(E + "OVERWRITE", false));
        Intent noPath = get("x.mp3");
        noPath.removeExtra(E + "TO_PATH");
        Host.start(noPath);
        // Only the two fetches that reached the server send DOWNLOADING; the kept file and the
        // missing path get a single broadcast each.
        assertEquals("DOWNLOADING,ERROR,DOWNLOADING,ERROR,DOWNLOADED,ERROR", seen());
        String[] m = got.stream().map(i -> i.getStringExtra(E + "ERROR_MESSAGE")).toArray(String[]::new);
        // One message per broadcast, null where there is none; indexes 1, 3 and 5 are the three
        // errors.
        assertTrue(m[1].contains("Text/HTML") && m[3].contains("404"));
        assertEquals(app.getString(R.string.error_invalid_parameters), m[5]);
        assertArrayEquals(new String[] {"old.mp3"}, dir.list());
        assertEquals("old", read("old.mp3"));
    }

    @Test
    public void cancelNeedsSameUriAndNoOlderTimestamp() throws Exception {
        // Holds the request open, so the cancels arrive while the download waits on the server.
        go = new CompletableFuture<>();
        Intent get = get("c.mp3").putExtra(E + "TIMESTAMP", 100L);
        String url = get.getStringExtra(E + "FROM_URI");
        Host.send(get);
        hit.await();
        Intent cancel = new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        // Neither an older timestamp (99 against 100) nor an empty URI cancels the download.
        Host.send(new Intent(cancel).putExtra(E + "FROM_URI", url).putExtra(E + "TIMESTAMP", 99L));
        Host.send(new Intent(cancel).putExtra(E + "FROM_URI", ""));
        assertEquals("DOWNLOADING", seen());
        // The same URI and timestamp 100 cancel it, with one CANCELLED sent at once.
        Host.send(cancel.putExtra(E + "FROM_URI", url).putExtra(E + "TIMESTAMP", 100L));
        assertEquals("DOWNLOADING,CANCELLED", seen());
        // Releasing the server lets the worker finish; it sends a second CANCELLED instead of
        // DOWNLOADED and leaves no file.
        go.complete(null);
        Host.await(() -> seen().equals("DOWNLOADING,CANCELLED,CANCELLED"));
        assertArrayEquals(new String[0], dir.list());
        // cancel still holds the URI and timestamp, but with the download finished it sends
        // nothing.
        Host.start(cancel);
        assertEquals("DOWNLOADING,CANCELLED,CANCELLED", seen());
    }
}
