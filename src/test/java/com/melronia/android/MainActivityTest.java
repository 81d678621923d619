package com.melronia.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowToast;

/** Plays the page and the save dialog around an export that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LINK = "blob:https://training-portal.example/5f0c2a";
    private static final byte[] WEBM_START = {0x1a, 'E', (byte) 0xdf, (byte) 0xa3};
    private static final Uri TARGET = Uri.parse("content://com.melronia.test/document/1");

    private final List<String> fromApp = new ArrayList<>();
    private int read;
    private MainActivity activity;
    private WebView view;
    private RoboWebMessagePort page;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        view = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void exportsAPageRecordingIntoTheChosenDocument() throws Exception {
        assertEquals("https://training-portal.example/", view.getUrl());
        byte[] recording = recording(200_000);
        Intent picker = sendToDialog(recording, "video/webm");
        assertEquals("video/webm", picker.getType());
        assertEquals("Practice 1.webm", picker.getStringExtra(Intent.EXTRA_TITLE));

        File saved = new File(activity.getFilesDir(), "saved.webm");
        shadowOf(activity.getContentResolver()).registerOutputStream(TARGET, new FileOutputStream(saved));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TARGET));
        assertToast("Recording saved.");
        assertArrayEquals(recording, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void startBytesOfAnotherTypeFailAndDropTheStagedFile() throws Exception {
        download(LINK);
        send(recording(1000), "video/mp4");
        assertToast("The recording could not be saved.");
        await(() -> staged().length == 0);
        assertEquals(0, staged().length);
    }

    @Test
    public void aCancelledDialogCancelsTheExport() throws Exception {
        Intent picker = sendToDialog(recording(1000), "video/webm");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertToast("Saving the recording was cancelled.");
    }

    @Test
    public void leavingThePageWhileTheDialogIsOpenCancelsTheExport() throws Exception {
        Intent picker = sendToDialog(recording(1000), "video/webm");
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://training-portal.example/next", null);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(TARGET));
        assertToast("Saving the recording was cancelled.");
    }

    @Test
    public void aSecondDownloadWhileOneRunsIsBusy() throws Exception {
        download(LINK);
        download(LINK);
        assertToast("A recording is already being saved.");
    }

    @Test
    public void aLinkOfAnotherOriginIsBlocked() throws Exception {
        download("blob:https://other.example/5f0c2a");
        assertToast("This link can't be opened in the app.");
        assertNull(shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void pageNamesBecomeSafeFileNames() {
        assertEquals("_run.mp4", RecordingFile.name("../run.MP4", "video/mp4"));
        assertEquals("a_b_c.webm", RecordingFile.name("a\u0000b:c", "video/webm"));
        assertEquals("melronia-录像.webm", RecordingFile.name(" ... ", "video/webm"));
        String tooLong = "😀".repeat(70);
        assertEquals("😀".repeat(64) + ".webm", RecordingFile.name(tooLong, "video/webm"));
    }

    /** The page's download of a link; where the script ran, its answer and the channel's far end. */
    private void download(String link) {
        shadowOf(view).getDownloadListener().onDownloadStart(link, "", "", "video/webm", 0);
        if (shadowOf(view).getLastEvaluatedJavascript() == null || page != null) return;
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        page = shadowOf(view).getCreatedPorts().get(0)[1];
        page.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                fromApp.add(message.getData());
            }
        });
    }

    /** Sends the metadata, then each chunk once the app asks for it with "next". */
    private void send(byte[] recording, String mime) throws Exception {
        page.postMessage(new WebMessage(new JSONObject().put("size", recording.length)
                .put("mime", mime).put("name", "Practice 1").toString()));
        for (int at = 0; at < recording.length; at += RecordingFile.CHUNK) {
            assertEquals("next", nextFromApp());
            byte[] chunk = Arrays.copyOfRange(recording, at,
                    Math.min(recording.length, at + RecordingFile.CHUNK));
            page.postMessage(new WebMessage(Base64.encodeToString(chunk, Base64.NO_WRAP)));
        }
    }

    private Intent sendToDialog(byte[] recording, String mime) throws Exception {
        download(LINK);
        send(recording, mime);
        assertEquals("close", nextFromApp());
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private String nextFromApp() throws InterruptedException {
        await(() -> fromApp.size() > read);
        return fromApp.get(read++);
    }

    private String[] staged() {
        return activity.getCacheDir().list((folder, name) -> name.startsWith("melronia-recording-"));
    }

    private static byte[] recording(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        System.arraycopy(WEBM_START, 0, bytes, 0, WEBM_START.length);
        return bytes;
    }

    private static void assertToast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Runs the main looper while the export's background thread works, for ten seconds at most. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
