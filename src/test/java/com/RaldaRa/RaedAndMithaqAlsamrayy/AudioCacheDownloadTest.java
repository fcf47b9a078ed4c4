/*
 * Drives AudioCacheService's DOWNLOAD action against a local HTTP server, then checks the cache
 * entry, the file on disk, the broadcasts recorded through Host, the progress notification and
 * whether the service left the foreground. The server answers every path with a chosen status code
 * and the five bytes "sound". Each test calls serve first, because tearDown stops the server that
 * serve stores. Host.reset in tearDown destroys the services and unregisters the recorders, so no
 * service instance or receiver carries over into the next test.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * E prefixes the intent extras and A the AudioCache broadcast actions; the assertions strip A
     * so that actions are compared by their short names.
     */
    static final String E = "com.example.audioapp.extra.", A = "com.example.audioapp.AudioCache.broadcast.";
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * A one-element array, so that the anonymous receiver can store the latest notification where
     * the test reads it after Host.start returns.
     */
    Notification[] shown = new Notification[1];
    BroadcastReceiver progress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            // Captured at each PROGRESS broadcast, because by the end of the download the
            // notification is removed, as asserted later.
            shown[0] = shadowOf(nm).getNotification(R.id.audio_download_notification);
        }
    };
    HttpServer server;

    @After
    public void tearDown() {
        Host.reset();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progress);
        server.stop(0);
    }

    String serve(int code) throws Exception {
        // Port 0 lets the system pick a free port; the returned URL reads the chosen port back
        // from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // The declared length of 5 matches the body, so with code 200 the downloader reports 5
            // of 5 bytes.
            x.sendResponseHeaders(code, 5);
            x.getResponseBody().write("sound".getBytes());
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/t.mp3";
    }

    @Test
    public void failedDownloadIsAnError() throws Exception {
        String url = serve(404);
        // Recording starts before the service is started, so the ERROR broadcast sent during the
        // start is caught.
        List<Intent> got = Host.record(A + "ERROR");
        Intent download = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(E + "FROM_URI", url);
        AudioCacheService s = Host.start(download);
        assertEquals(CacheItem.Status.ERROR, s.getCacheItem(url).status);
        // The error broadcast's FILE extra must carry text that includes the HTTP status.
        assertTrue(got.get(0).getStringExtra(E + "FILE").contains("404"));
        // A failed download leaves the entry uncached and no file at its path.
        assertFalse(s.isCached(url) || new File(s.getFilePath(url)).exists());
        // Even a failed download must end with the service out of the foreground.
        assertTrue(shadowOf(s).isForegroundStopped());
        // the cache is switched while the next download runs
        Host.send(download);
        s.switchCache("other", false);
        Host.settle();
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void downloadsIntoCache() throws Exception {
        String url = serve(200);
        // Host keeps one controller per service class, so the later Host.start calls reach this
        // same instance s.
        AudioCacheService s = ((LocalBinder<AudioCacheService>) Host.bind(AudioCacheService.class)).getService();
        s.switchCache("downloads", false);
        // Settling here lets the switch finish before the receivers below are registered, so the
        // switch's broadcasts are not counted.
        Host.settle();
        IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progress, filter);
        List<Intent> got = Host.record(A + "STATUS_CHANGE", A + "DOWNLOADING", A + "DOWNLOADED", A + "SAVED", A + "ALREADY_IN_CACHE");
        Intent download = new Intent("com.example.audioapp.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class).putExtra(E + "FROM_URI", url);
        // With AUTOPLAY and a PendingIntent, the service must fire the "play" broadcast once the
        // file is saved; the application's shadow checks this below.
        Host.start(new Intent(download).putExtra(E + "AUTOPLAY", true)
                .putExtra(E + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)));

        assertEquals("sound", new String(Files.readAllBytes(new File(s.getFilePath(url)).toPath())));
        assertTrue(s.isCached(url));
        // Only STATUS_CHANGE broadcasts carry a STATUS extra, so the others print null; QUEUED is
        // reported before any transfer starts.
        assertEquals("STATUS_CHANGE QUEUED,STATUS_CHANGE DOWNLOADING,DOWNLOADING null,STATUS_CHANGE DOWNLOADED,DOWNLOADED null,SAVED null",
                got.stream().map(i -> i.getAction().substring(A.length()) + " " + i.getStringExtra(E + "STATUS")).collect(Collectors.joining(",")));
        // Both the progress and its maximum equal 5, the length the server declared.
        assertEquals(5, shown[0].extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(5, shown[0].extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(shadowOf(s).isForegroundStopped());
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // Starting again with the same URL finds the entry cached and ends with ALREADY_IN_CACHE
        // instead of a new download.
        Host.start(download);
        assertEquals(A + "ALREADY_IN_CACHE", got.get(got.size() - 1).getAction());
        assertTrue(shadowOf(s).isForegroundStopped());
        // Replacing the content with "old" lets the next check show that OVERWRITE downloads again
        // and restores "sound".
        Files.write(new File(s.getFilePath(url)).toPath(), "old".getBytes());
        Host.start(new Intent(download).putExtra(E + "OVERWRITE", true));
        assertEquals("sound", new String(Files.readAllBytes(new File(s.getFilePath(url)).toPath())));
        // With no active network, download returns false at once, and the service still leaves the
        // foreground.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(s.download(url + "?2", false, false, null));
        assertTrue(shadowOf(s).isForegroundStopped());
    }
}
