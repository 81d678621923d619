/*
 * The launcher activity: shows the training portal in a WebView that fills the window and hands a
 * download that the page starts to a RecordingDownload, one export at a time. It passes that
 * export the save dialog's result, tells it when a new page starts loading, and ends it when the
 * activity is destroyed.
 */
package com.melronia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public final class MainActivity extends Activity {
    /** The running export, cleared by its completion callback. */
    private RecordingDownload export;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView page, String url, Bitmap favicon) {
                if (export != null) export.leavePage();
            }
        });
        view.setDownloadListener((url, userAgent, disposition, mime, length) -> {
            if (export != null) {
                Toast.makeText(this, R.string.export_busy, Toast.LENGTH_SHORT).show();
                return;
            }
            export = new RecordingDownload(this, view, () -> export = null);
            export.start(url);
        });
        setContentView(view);
        view.loadUrl("https://" + BuildConfig.MELRONIA_HOST + "/");
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        if (request == RecordingDownload.CREATE_DOCUMENT && export != null) {
            export.destination(result, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (export != null) export.finish(0);
        super.onDestroy();
    }
}
