/*
 * Static helpers for file metadata: a fixed set of supported video MIME types, and recovery of a
 * readable name from a stored name that carries a suffix after its last underscore.
 */
package io.summa.coligo.softphone.utils;

import java.util.HashSet;
import java.util.Set;

public class FileUtils {

    public static Set<String> getVideoSupportedTypes() {
        // A new set on each call, holding only "video/mp4".
        final Set<String> videoSupportedTypes = new HashSet<>();
        videoSupportedTypes.add("video/mp4");
        return videoSupportedTypes;
    }

    /**
     * Example: "report_ab12.PDF" gives filename "report" and extension "pdf", which returns
     * "report.pdf". With no underscore, or one only at index 0, the input is returned unchanged.
     */
    public static String getOriginalFileName(String filenameHashed) {
        final int indexUnderscore = filenameHashed.lastIndexOf("_");
        final int indexDot = filenameHashed.lastIndexOf(".");
        String filename = null;
        String extension = null;

        if (indexUnderscore > 0) {
            filename = filenameHashed.substring(0, indexUnderscore);
        }

        if (indexDot > 0) {
            extension = filenameHashed.substring(indexDot + 1).toLowerCase();
        }

        if (filename != null) {
            if (extension != null) {
                return filename + "." + extension;
            }
            return filename;
        }

        return filenameHashed;
    }
}
