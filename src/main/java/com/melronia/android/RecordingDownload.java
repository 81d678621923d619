/*
 * Downloads a recording from the app's web page over a WebView message channel, stages it in the
 * cache directory, and copies it into a document the user picks. start runs a bundled script and
 * then hands the page one end of a message channel. receive takes one metadata message and then
 * base64 chunks, each one asked for by next. Decoding and file work run in order on one background
 * thread, while the flags and the port stay on the main thread. After the last chunk choose opens
 * the system save dialog, destination copies the staged file, and finish ends every path once and
 * runs the completion callback.
 */
package com.melronia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One instance handles a single export; after finish it is closed and its executor is shut down,
 * so another export needs a new instance.
 */
final class RecordingDownload {
    /**
     * Request code the activity must pass back to destination with the picker's result; leavePage
     * also uses it to close the picker.
     */
    static final int CREATE_DOCUMENT = 103;
    /**
     * Two minutes without an accepted message from the page ends the export; each accepted message
     * restarts the count.
     */
    private static final long TIMEOUT_MS = 2 * 60_000L;

    private final Activity activity;
    private final WebView view;
    private final Runnable finished;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs file tasks in submission order, so chunk writes stay in sequence and
     * the cleanup queued by finish runs after any pending write.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Runnable timeout = () -> finish(R.string.export_timeout);

    private WebMessagePort port;
    private String mime;
    private String name;
    private File staged;
    private FileOutputStream output;
    /**
     * size stays zero until the metadata message is accepted, which is how receive tells metadata
     * from chunks.
     */
    private long size;
    private long received;
    /**
     * True only while one "next" request is outstanding, so a chunk that was not asked for, or a
     * second one, is rejected.
     */
    private boolean readyForChunk;
    /**
     * choosing covers the time the save dialog is open, copying the time the staged file is
     * written out; selectionExpired marks a dialog whose page was left.
     */
    private boolean choosing;
    private boolean copying;
    private boolean selectionExpired;
    /**
     * Once true, every entry point returns early and finish does nothing more.
     */
    private boolean closed;

    RecordingDownload(Activity activity, WebView view, Runnable finished) {
        this.activity = activity;
        this.view = view;
        this.finished = finished;
    }

    void start(String href) {
        try {
            // Both the current page and the link must pass the app policy before any script runs.
            if (!UrlPolicy.isAppUrl(view.getUrl()) || !UrlPolicy.isRecordingDownload(href)) {
                finish(R.string.blocked_link);
                return;
            }

            String script;
            try (InputStream asset = activity.getAssets().open("save-recording.js");
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(asset, StandardCharsets.UTF_8))) {
                StringBuilder source = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) source.append(line).append('\n');
                script = source.toString();
            }
            // The same token is passed to the script and later sent as the text of the message
            // that carries the channel end.
            String token = "melronia-recording-" + UUID.randomUUID();
            // The timeout starts before the script runs, so a page that never answers still ends
            // the export.
            resetTimeout();
            view.evaluateJavascript(script + "(" + JSONObject.quote(href)
                    + "," + JSONObject.quote(token) + ","
                    + RecordingFile.LIMIT + "," + RecordingFile.CHUNK + ")", result -> {
                // The callback can arrive after finish, for example after a timeout, and must then
                // do nothing.
                if (closed) return;
                // The page may have navigated while the script ran, so its URL is checked again.
                if (!"true".equals(result) || !UrlPolicy.isAppUrl(view.getUrl())) {
                    finish(R.string.export_failed);
                    return;
                }
                try {
                    WebMessagePort[] ports = view.createWebMessageChannel();
                    port = ports[0];
                    port.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                        @Override public void onMessage(WebMessagePort channel, WebMessage message) {
                            receive(message.getData());
                        }
                    });
                    // Giving the app host as target origin means the channel end is delivered only
                    // while the WebView shows a page of that origin.
                    view.postWebMessage(new WebMessage(token, new WebMessagePort[]{ports[1]}),
                            Uri.parse("https://" + BuildConfig.MELRONIA_HOST + "/"));
                } catch (RuntimeException error) {
                    finish(R.string.export_failed);
                }
            });
            Toast.makeText(activity, R.string.export_preparing, Toast.LENGTH_SHORT).show();
        } catch (IOException | RuntimeException error) {
            finish(R.string.export_failed);
        }
    }

    private void resetTimeout() {
        ui.removeCallbacks(timeout);
        ui.postDelayed(timeout, TIMEOUT_MS);
    }

    private void receive(String value) {
        // Messages that arrive while the save dialog is open or the copy runs are dropped, not
        // treated as errors.
        if (closed || choosing || copying) return;
        if (!UrlPolicy.isAppUrl(view.getUrl()) || value == null || "error".equals(value)) {
            finish(R.string.export_failed);
            return;
        }
        resetTimeout();
        try {
            // The first message carries the metadata; later ones are base64 chunks.
            if (size == 0L) {
                // Metadata longer than 1024 characters is rejected before parsing.
                if (value.length() > 1024) throw new IOException();
                JSONObject metadata = new JSONObject(value);
                size = metadata.getLong("size");
                mime = metadata.getString("mime");
                // Example: a size of 0 or above 64 MiB, or a type other than webm or mp4, is
                // rejected.
                if (size <= 0L || size > RecordingFile.LIMIT
                        || !"video/webm".equals(mime) && !"video/mp4".equals(mime)) {
                    throw new IOException();
                }
                name = RecordingFile.name(metadata.optString("name"), mime);
                io.execute(() -> {
                    try {
                        File directory = activity.getCacheDir();
                        // Staged files left by earlier exports are deleted once they are more than
                        // a day old.
                        File[] old = directory.listFiles((folder, name) ->
                                name.startsWith("melronia-recording-")
                                        && name.endsWith(".part"));
                        if (old != null) {
                            for (File file : old) {
                                if (file.lastModified() < System.currentTimeMillis() - 86_400_000L) file.delete();
                            }
                        }
                        // staged and output are set on the background thread, and the first next
                        // is posted only afterwards, so no chunk can arrive before the file is
                        // open.
                        staged = File.createTempFile("melronia-recording-", ".part", directory);
                        output = new FileOutputStream(staged);
                        ui.post(this::next);
                    } catch (IOException | RuntimeException error) {
                        ui.post(() -> finish(R.string.export_failed));
                    }
                });
                return;
            }

            // Every chunk but the last holds the full chunk size. Example: a 200000-byte file
            // gives 98304, 98304 and 3392 bytes, and the last must arrive as ((3392 + 2) / 3) * 4
            // = 4524 base64 characters.
            int expected = (int) Math.min(RecordingFile.CHUNK, size - received);
            if (!readyForChunk || expected <= 0 || value.length() != ((expected + 2) / 3) * 4) {
                throw new IOException();
            }
            // received advances on the main thread before decoding, so the expected size of the
            // next chunk is already known; a decode failure ends the export anyway.
            readyForChunk = false;
            boolean first = received == 0L;
            received += expected;
            boolean last = received == size;
            io.execute(() -> {
                try {
                    byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
                    // Only the first chunk is compared with the start bytes of the declared type.
                    if (bytes.length != expected || first
                            && !RecordingFile.matchesHeader(bytes, mime)) {
                        throw new IOException();
                    }
                    output.write(bytes);
                    // The stream is closed before the picker opens, so the staged file is complete
                    // when it is copied.
                    if (last) {
                        output.close();
                        output = null;
                        ui.post(this::choose);
                    } else {
                        ui.post(this::next);
                    }
                } catch (IOException | RuntimeException error) {
                    ui.post(() -> finish(R.string.export_failed));
                }
            });
        } catch (Exception error) {
            finish(R.string.export_failed);
        }
    }

    private void next() {
        if (closed) return;
        try {
            readyForChunk = true;
            port.postMessage(new WebMessage("next"));
        } catch (RuntimeException error) {
            finish(R.string.export_failed);
        }
    }

    /**
     * The timeout stops because the dialog waits on the user, and the port closes since no more
     * data is needed. If the activity is ending, the view is hidden or the page left the app, the
     * export ends without a message.
     */
    private void choose() {
        if (closed) return;
        ui.removeCallbacks(timeout);
        closePort();
        if (activity.isFinishing() || activity.isDestroyed()
                || !view.isShown() || !UrlPolicy.isAppUrl(view.getUrl())) {
            finish(0);
            return;
        }
        choosing = true;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime)
                .putExtra(Intent.EXTRA_TITLE, name);
        try {
            activity.startActivityForResult(intent, CREATE_DOCUMENT);
        } catch (RuntimeException error) {
            finish(R.string.file_picker_unavailable);
        }
    }

    /**
     * Receives the picker result from the activity; calls that do not follow choose, or arrive
     * after finish, are ignored.
     */
    void destination(int result, Intent data) {
        if (closed || !choosing) return;
        choosing = false;
        // A dialog closed by leavePage reports cancelled even if it returned a document.
        if (result != Activity.RESULT_OK || selectionExpired || !UrlPolicy.isAppUrl(view.getUrl())) {
            finish(R.string.export_cancelled);
            return;
        }
        Uri target = data == null ? null : data.getData();
        if (target == null || !UrlPolicy.isContentUri(target.toString())) {
            finish(R.string.export_failed);
            return;
        }
        copying = true;
        io.execute(() -> {
            // A document that was still empty before copying is removed again if the copy fails.
            boolean createdEmpty = false;
            try {
                try (AssetFileDescriptor descriptor =
                             activity.getContentResolver().openAssetFileDescriptor(target, "r")) {
                    // If the length can't be read, createdEmpty stays false and the document is
                    // never deleted.
                    createdEmpty = descriptor != null && descriptor.getLength() == 0L;
                } catch (IOException | RuntimeException ignored) {
                }
                long copied = 0L;
                try (InputStream input = new FileInputStream(staged);
                     OutputStream destination = activity.getContentResolver()
                             .openOutputStream(target, "wt")) {
                    if (destination == null) throw new IOException();
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        destination.write(buffer, 0, read);
                        copied += read;
                    }
                    // A byte count other than the announced size counts as a failure.
                    if (copied != size) throw new IOException();
                    destination.flush();
                }
                ui.post(() -> finish(R.string.export_saved));
            } catch (IOException | RuntimeException error) {
                if (createdEmpty) {
                    try {
                        DocumentsContract.deleteDocument(
                                activity.getContentResolver(), target);
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
                ui.post(() -> finish(R.string.export_failed));
            }
        });
    }

    /**
     * Tells the page to close its end before closing this one; failures are ignored because the
     * port is dropped either way.
     */
    private void closePort() {
        if (port == null) return;
        try { port.postMessage(new WebMessage("close")); }
        catch (RuntimeException ignored) {}
        try { port.close(); } catch (RuntimeException ignored) {}
        port = null;
    }

    /**
     * Called when the page changes: an open dialog is closed and later reported as cancelled, a
     * running copy is left to finish, and any other stage ends without a message.
     */
    void leavePage() {
        if (choosing) {
            selectionExpired = true;
            activity.finishActivity(CREATE_DOCUMENT);
        } else if (!copying) {
            finish(0);
        }
    }

    /**
     * Ends the export once; a message of 0 shows no toast. Cleanup is queued behind pending
     * writes, and shutdown still runs queued tasks but takes no new ones.
     */
    void finish(int message) {
        if (closed) return;
        closed = true;
        ui.removeCallbacks(timeout);
        closePort();
        io.execute(() -> {
            if (output != null) {
                try { output.close(); } catch (IOException ignored) {}
            }
            if (staged != null) staged.delete();
        });
        io.shutdown();
        if (message != 0 && !activity.isDestroyed() && !activity.isFinishing()) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
        // The owner's callback runs on every ending path, including those without a message.
        finished.run();
    }
}
