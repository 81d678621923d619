/*
 * Holds the chunk and size limits for exported recordings, checks a first chunk against the start
 * bytes of its declared type, and turns a name given by the page into a file name with that type's
 * suffix.
 */
package com.melronia.android;

final class RecordingFile {
    /**
     * Chunks hold 98304 bytes, and a whole file is at most 64 MiB.
     */
    static final int CHUNK = 96 * 1024;
    static final long LIMIT = 64L * 1024L * 1024L;

    static boolean matchesHeader(byte[] value, String mime) {
        if ("video/mp4".equals(mime)) {
            return value.length >= 8 && value[4] == 'f' && value[5] == 't'
                    && value[6] == 'y' && value[7] == 'p';
        }
        return "video/webm".equals(mime) && value.length >= 4
                && value[0] == 0x1a && value[1] == 'E'
                && (value[2] & 0xff) == 0xdf && (value[3] & 0xff) == 0xa3;
    }

    static String name(String value, String mime) {
        String suffix = "video/webm".equals(mime) ? ".webm" : ".mp4";
        // Control, format and path-reserved characters become underscores, then leading dots and a
        // video suffix are removed. Example: "../run.MP4" becomes "_run", then "_run.mp4".
        String base = value.replaceAll("[\\p{Cntrl}\\p{Cf}\\\\/:*?\"<>|]", "_")
                .trim()
                .replaceFirst("^\\.+", "")
                .replaceFirst("(?i)\\.(webm|mp4|m4v)$", "")
                .trim();
        if (base.isEmpty()) base = "melronia-录像";
        int max = 64;
        // The base is cut at 64 code points, so a surrogate pair is never split.
        if (base.codePointCount(0, base.length()) > max) {
            base = base.substring(0, base.offsetByCodePoints(0, max));
        }
        return base + suffix;
    }

    private RecordingFile() {}
}
