/*
 * Performs a blocking HTTP download on the calling thread, checking status and content type before
 * writing any bytes, and reports progress to the callback in steps of at least getChunkSize bytes.
 * The callback can stop the download at any report, and the target file is then left as it was.
 */
package com.RaldaRa.RaedAndMithaqAlsamrayy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file. The body goes to a ".part" file beside the target that is renamed
 * only when the download is complete, so a failed or stopped download leaves no file behind.
 */
final class UrlDownloader {

    interface DownloadCallback {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        // Returning true stops the download.
        boolean onProgress(long progressBytes);
    }

    private UrlDownloader() {
    }

    static void download(String url, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        File partFile = new File(file.getPath() + ".part");
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Only 2xx codes continue; a 404 or 500 ends in an IOException naming the code and
            // message.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType + " for " + url);
            }
            // getContentLength gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLength());

            long progress = 0;
            long reported = -1;
            // With a chunk size of 100000 and reads that each fill the 8192-byte buffer, the first
            // report comes after 13 reads at 106496 bytes, and the next at 206496 or more.
            long nextReport = callback.getChunkSize();
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (progress >= nextReport) {
                        reported = progress;
                        if (callback.onProgress(progress)) {
                            // Returning here still runs the finally block, which deletes the part
                            // file.
                            return;
                        }
                        nextReport = progress + callback.getChunkSize();
                    }
                }
            }
            // A final report is sent unless the last report in the loop already covered all bytes;
            // returning true here also discards the part file.
            if (progress != reported && callback.onProgress(progress)) {
                return;
            }
            // Clears any earlier file at the target before the rename.
            file.delete();
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
        } finally {
            connection.disconnect();
            // gone already after a complete download; removes what a failed or stopped one wrote
            partFile.delete();
        }
    }
}
