/*
 * Tells which URLs belong to the app: pages of its own origin, https:// and BuildConfig.MELRONIA_HOST
 * on the default port, the blob: URLs those pages make for their recordings, and the content: Uri
 * that the save dialog answers with. A null or malformed value is refused, never thrown.
 */
package com.melronia.android;

import java.net.URI;
import java.net.URISyntaxException;

final class UrlPolicy {
    static boolean isAppUrl(String value) {
        URI uri = parse(value);
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && BuildConfig.MELRONIA_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getPort() == -1;
    }

    /** Example: "blob:https://training-portal.example/5f0c…" is one, "blob:https://other.example/…" is not. */
    static boolean isRecordingDownload(String value) {
        return value != null && value.startsWith("blob:") && isAppUrl(value.substring(5));
    }

    static boolean isContentUri(String value) {
        URI uri = parse(value);
        return uri != null && "content".equals(uri.getScheme()) && uri.getRawAuthority() != null;
    }

    private static URI parse(String value) {
        if (value == null) return null;
        try {
            return new URI(value);
        } catch (URISyntaxException error) {
            return null;
        }
    }

    private UrlPolicy() {}
}
