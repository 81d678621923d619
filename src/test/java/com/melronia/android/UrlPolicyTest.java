/*
 * Checks UrlPolicy's three predicates with strings each should accept or refuse, assuming the
 * build's host is training-portal.example; each method also gets null, to show it answers false
 * instead of throwing.
 */
package com.melronia.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UrlPolicyTest {
    @Test
    public void appUrlsArePagesOfTheAppsOwnHttpsOrigin() {
        assertTrue(UrlPolicy.isAppUrl("https://training-portal.example/"));
        // Host compares ignoring case, and path and query do not matter.
        assertTrue(UrlPolicy.isAppUrl("https://Training-Portal.example/courses/7?step=2"));
        assertFalse(UrlPolicy.isAppUrl("https://other.example/"));
        assertFalse(UrlPolicy.isAppUrl("https://training-portal.example.evil.example/"));
        // Text before @ is user info, so the parsed host is evil.example.
        assertFalse(UrlPolicy.isAppUrl("https://training-portal.example@evil.example/"));
        assertFalse(UrlPolicy.isAppUrl("http://training-portal.example/"));
        assertFalse(UrlPolicy.isAppUrl("https://training-portal.example:8443/"));
        // The unescaped space makes java.net.URI throw, which parse turns into false.
        assertFalse(UrlPolicy.isAppUrl("https://training-portal.example/a b"));
        assertFalse(UrlPolicy.isAppUrl(null));
    }

    @Test
    public void recordingDownloadsAreBlobsOfTheAppsOrigin() {
        assertTrue(UrlPolicy.isRecordingDownload("blob:https://training-portal.example/5f0c2a"));
        assertFalse(UrlPolicy.isRecordingDownload("blob:https://other.example/5f0c2a"));
        assertFalse(UrlPolicy.isRecordingDownload("https://training-portal.example/5f0c2a"));
        assertFalse(UrlPolicy.isRecordingDownload(null));
    }

    @Test
    public void saveDialogAnswersAreContentUris() {
        assertTrue(UrlPolicy.isContentUri("content://com.android.externalstorage.documents/document/1"));
        assertFalse(UrlPolicy.isContentUri("file:///sdcard/Movies/run.webm"));
        // An opaque content: URI has no authority, so it is refused.
        assertFalse(UrlPolicy.isContentUri("content:run.webm"));
        assertFalse(UrlPolicy.isContentUri(null));
    }
}
