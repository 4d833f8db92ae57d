/*
 * Keeps files under one root directory and sorts each into an Image, Audio, Video or File
 * subfolder according to the MIME type looked up from its extension. The root is chosen in the
 * constructor from a stored boolean preference: the app's internal files directory, or an external
 * storage directory named after the application label. Two lookup tables, one from extension to
 * MIME type and one from MIME type to extensions, are filled once at construction and used by
 * every path and name method. Path lookups create missing directories as a side effect. moveFiles
 * copies every stored file to the other location, deletes the old tree, then flips the preference
 * and the root.
 */
package io.summa.coligo.grid.helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.snatik.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileStorageHelper {
    public static final String TAG = "FileStorageHelper";

    private Context mContext;
    private Storage storage;
    /**
     * Set in the constructor from the preference and replaced by setRootDirectory or at the end of
     * a move; the directory itself is only created when getRootDirectory is called.
     */
    private String rootDirectory;
    private SharedPreferencesManagerImpl mSharedPreferencesManager;

    /**
     * Keys are lowercase extensions without the dot; resolveExtension lowercases its result, so
     * "PNG" and "png" find the same entry.
     */
    private Map<String, String> mExtensionToMimeTypeMap = new HashMap<>();
    /**
     * Several alias MIME types can point to the same extension; the first array element is the one
     * createFileName appends.
     */
    private Map<String, String[]> mExtensionFromMimeTypeMap = new HashMap<>();

    /**
     * Compared against the text before the slash of a MIME type in getSubdirectoryName.
     */
    public static class Mime {
        public static final String IMAGE = "image";
        public static final String AUDIO = "audio";
        public static final String VIDEO = "video";
    }

    /**
     * Subdirectory names under the root; DIR_FILES is the fallback for non-media or unknown types,
     * and deleteCopiedFiles removes exactly these four.
     */
    public static final String DIR_IMAGE = "Image";

    public static final String DIR_AUDIO = "Audio";

    public static final String DIR_VIDEO = "Video";

    public static final String DIR_FILES = "File";

    /**
     * The preference is read once here and defaults to false, so a fresh install or a read failure
     * selects external storage.
     */
    public FileStorageHelper(Context context, SharedPreferencesManagerImpl sharedPreferencesManager) {
        super();
        mContext = context;
        storage = new Storage(context);
        mSharedPreferencesManager = sharedPreferencesManager;
        if (isInternalMemoryInUse()) {
            rootDirectory = storage.getInternalFilesDirectory();
        } else {
            rootDirectory = storage.getExternalStorageDirectory(getApplicationName(mContext));
        }
        // Must run before any lookup; until then both tables are empty and every file would route
        // to DIR_FILES.
        populateMapOfSupportedTypes();
    }

    /**
     * Logs and returns null for an unknown extension; getSubdirectoryName turns that null into
     * DIR_FILES.
     */
    private String getMimeTypeFromExtension(String ext) {
        if (mExtensionToMimeTypeMap.containsKey(ext)) {
            return mExtensionToMimeTypeMap.get(ext);
        } else {
            Log.e(TAG, "getMimeTypeFromExtension() called with: ext = [" + ext + "] - extension not supported!");
            return null;
        }
    }

    /**
     * Returns the array held in the table itself, so writing into it changes later results of
     * createFileName.
     */
    private String[] getExtensionFromMimeType(String mimeType) {
        if (mExtensionFromMimeTypeMap.containsKey(mimeType)) {
            return mExtensionFromMimeTypeMap.get(mimeType);
        } else {
            Log.e(TAG, "getMimeTypeFromExtension() called with: mimeType = [" + mimeType + "] - mimetype not supported!");
            return null;
        }
    }

    /**
     * The two tables are filled independently: the reverse one also holds aliases such as
     * "application/rar" and "text/x-vcard" with no forward entry, so adding a type means editing
     * both.
     */
    private void populateMapOfSupportedTypes() {
        // ext
        mExtensionToMimeTypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); // MS Office Word 2007 files
        mExtensionToMimeTypeMap.put("ppt", "application/vnd.ms-powerpoint"); // MS Office PowerPoint
        mExtensionToMimeTypeMap.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"); // MS Office Powerpoint 2007
        mExtensionToMimeTypeMap.put("xls", "application/vnd.ms-excel"); // MS Office Excel
        mExtensionToMimeTypeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // MS Office Excel 2007
        mExtensionToMimeTypeMap.put("odt", "application/vnd.oasis.opendocument.text"); // OpenOffice documents

        mExtensionToMimeTypeMap.put("rar", "application/vnd.rar"); // RAR archive

        mExtensionToMimeTypeMap.put("pkg", "application/vnd.apple.installer+xml"); // Apple Mac OS X package files
        mExtensionToMimeTypeMap.put("asf", "application/vnd.ms-asf"); // Advanced systems format
        mExtensionToMimeTypeMap.put("swf", "application/vnd.adobe.flash.movie"); // Adobe Flash

        mExtensionToMimeTypeMap.put("doc", "application/msword"); // Microsoft Word

        mExtensionToMimeTypeMap.put("pdf", "application/pdf"); // Adobe Portable Document Format
        mExtensionToMimeTypeMap.put("rtf", "application/rtf"); // Rich Text Format
        mExtensionToMimeTypeMap.put("tex", "application/x-tex"); // LaTeX

        mExtensionToMimeTypeMap.put("zip", "application/zip"); // ZIP archive

        // Three extensions share one MIME type; in the reverse table "ai" is listed first, so
        // createFileName("5", "application/postscript") yields "5.ai".
        mExtensionToMimeTypeMap.put("ai", "application/postscript"); // Adobe Illustrator
        mExtensionToMimeTypeMap.put("eps", "application/postscript"); // Encapsulated Postscript, EPS
        mExtensionToMimeTypeMap.put("ps", "application/postscript"); // Postscript file

        mExtensionToMimeTypeMap.put("rss", "application/rss+xml"); // RSS feed

        mExtensionToMimeTypeMap.put("sql", "application/sql"); // SQL file

        mExtensionToMimeTypeMap.put("txt", "text/plain"); // Text files
        mExtensionToMimeTypeMap.put("log", "text/plain"); // Log files

        mExtensionToMimeTypeMap.put("csv", "text/csv"); // Comma Separated values
        mExtensionToMimeTypeMap.put("xml", "text/xml"); // XML text file

        mExtensionToMimeTypeMap.put("vcf", "text/vcard"); // business cards
        mExtensionToMimeTypeMap.put("css", "text/css"); // Cascading style sheets file

        mExtensionToMimeTypeMap.put("aif", "audio/x-aiff"); // AIFF audio
        mExtensionToMimeTypeMap.put("m4a", "audio/mp4");
        mExtensionToMimeTypeMap.put("mp3", "audio/mpeg"); // MP3 audio
        mExtensionToMimeTypeMap.put("wav", "audio/x-wav"); // Windows WAV audio file
        mExtensionToMimeTypeMap.put("wma", "audio/x-ms-wma"); // Windows Media Audio file

        mExtensionToMimeTypeMap.put("avi", "video/x-msvideo"); // AVI movie
        mExtensionToMimeTypeMap.put("flv", "video/x-flv"); // Flash video, FLV
        mExtensionToMimeTypeMap.put("mov", "video/quicktime"); // Quicktime, MOV

        mExtensionToMimeTypeMap.put("m4v", "video/mp4"); // MPEG-4 video
        mExtensionToMimeTypeMap.put("mp4", "video/mp4"); // MPEG-4 video
        mExtensionToMimeTypeMap.put("mpg", "video/mpeg"); // MPEG video
        mExtensionToMimeTypeMap.put("wmv", "video/x-ms-wmv"); // Windows media video file

        mExtensionToMimeTypeMap.put("psd", "image/vnd.adobe.photoshop"); // Photoshop
        mExtensionToMimeTypeMap.put("bmp", "image/bmp"); // Bitmap
        mExtensionToMimeTypeMap.put("gif", "image/gif"); // GIF image
        mExtensionToMimeTypeMap.put("png", "image/png"); // PNG image
        mExtensionToMimeTypeMap.put("jpg", "image/jpeg"); // JPEG image
        mExtensionToMimeTypeMap.put("jpeg", "image/jpeg"); // JPEG image
        mExtensionToMimeTypeMap.put("jpe", "image/jpeg"); // JPEG image
        mExtensionToMimeTypeMap.put("tiff", "image/tiff"); // TIFF image
        mExtensionToMimeTypeMap.put("tif", "image/tiff"); // TIFF
        mExtensionToMimeTypeMap.put("svg", "image/svg+xml"); // SVG

        mExtensionToMimeTypeMap.put("otf", "font/otf"); // open type font
        mExtensionToMimeTypeMap.put("ttf", "font/ttf"); // TrueType font

        // mime
        mExtensionFromMimeTypeMap.put("application/vnd.openxmlformats-officedocument.wordprocessingml.document", new String[]{ "docx" }); // MS Office Word 2007 files
        mExtensionFromMimeTypeMap.put("application/vnd.openxmlformats-officedocument.presentationml.presentation", new String[]{ "pptx" }); // MS Office Powerpoint 2007
        mExtensionFromMimeTypeMap.put("application/vnd.ms-powerpoint", new String[]{ "ppt" }); // MS Office PowerPoint
        mExtensionFromMimeTypeMap.put("application/vnd.ms-excel", new String[]{ "xls" }); // MS Office Excel
        mExtensionFromMimeTypeMap.put("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", new String[]{ "xlsx" }); // MS Office Excel 2007
        mExtensionFromMimeTypeMap.put("application/vnd.oasis.opendocument.text", new String[]{ "odt" }); // OpenOffice documents

        mExtensionFromMimeTypeMap.put("application/vnd.rar", new String[]{ "rar" }); // RAR archive
        mExtensionFromMimeTypeMap.put("application/rar", new String[]{ "rar" }); // RAR archive

        mExtensionFromMimeTypeMap.put("application/vnd.apple.installer+xml", new String[]{ "pkg" }); // Apple Mac OS X package files
        mExtensionFromMimeTypeMap.put("application/vnd.ms-asf", new String[]{ "asf" }); // Advanced systems format
        mExtensionFromMimeTypeMap.put("application/vnd.adobe.flash.movie", new String[]{ "swf" }); // Adobe Flash
        mExtensionFromMimeTypeMap.put("application/x-shockwave-flash", new String[]{ "swf" }); // Adobe Flash
        mExtensionFromMimeTypeMap.put("application/msword", new String[]{ "doc" }); // Microsoft Word

        mExtensionFromMimeTypeMap.put("application/pdf", new String[]{ "pdf" }); // Adobe Portable Document Format
        mExtensionFromMimeTypeMap.put("application/rtf", new String[]{ "rtf" }); // Rich Text Format
        mExtensionFromMimeTypeMap.put("application/x-tex", new String[]{ "tex" }); // LaTeX

        mExtensionFromMimeTypeMap.put("application/zip", new String[]{ "zip" }); // ZIP archive

        mExtensionFromMimeTypeMap.put("application/postscript", new String[]{ "ai", "eps", "ps" }); // Postscript files

        mExtensionFromMimeTypeMap.put("application/rss+xml", new String[]{ "rss" }); // RSS feed

        mExtensionFromMimeTypeMap.put("application/sql", new String[]{ "sql" }); // SQL file

        mExtensionFromMimeTypeMap.put("text/plain", new String[]{ "txt", "log" }); // Text files, log files
        mExtensionFromMimeTypeMap.put("text/x-tex", new String[]{ "tex" }); // LaTeX

        mExtensionFromMimeTypeMap.put("text/csv", new String[]{ "csv" }); // Comma Separated values
        mExtensionFromMimeTypeMap.put("text/xml", new String[]{ "xml" }); // XML text file

        mExtensionFromMimeTypeMap.put("text/vcard", new String[]{ "vcf" }); // business cards
        mExtensionFromMimeTypeMap.put("text/x-vcard", new String[]{ "vcf" }); // business cards
        mExtensionFromMimeTypeMap.put("text/css", new String[]{ "css" }); // Cascading style sheets file

        mExtensionFromMimeTypeMap.put("audio/x-aiff", new String[]{ "aif" }); // AIFF audio
        mExtensionFromMimeTypeMap.put("audio/mp4", new String[]{ "m4a" }); // MPEG-4 audio
        mExtensionFromMimeTypeMap.put("audio/x-m4a", new String[]{ "m4a" }); // MPEG-4 audio
        mExtensionFromMimeTypeMap.put("audio/mpeg", new String[]{ "mp3" }); // MP3 audio
        mExtensionFromMimeTypeMap.put("audio/x-wav", new String[]{ "wav" }); // Windows WAV audio file
        mExtensionFromMimeTypeMap.put("audio/wav", new String[]{ "wav" }); // Windows WAV audio file
        mExtensionFromMimeTypeMap.put("audio/x-ms-wma", new String[]{ "wma" }); // Windows Media Audio file

        mExtensionFromMimeTypeMap.put("video/x-msvideo", new String[]{ "avi" }); // AVI movie
        mExtensionFromMimeTypeMap.put("video/x-flv", new String[]{ "flv" }); // Flash video, FLV
        mExtensionFromMimeTypeMap.put("video/quicktime", new String[]{ "mov" }); // Quicktime, MOV
        // Both MIME types list "m4v" before "mp4", so a generated name for "video/mp4" ends in
        // ".m4v".
        mExtensionFromMimeTypeMap.put("video/mp4", new String[]{ "m4v", "mp4" }); // Mpeg 4 v2
        mExtensionFromMimeTypeMap.put("video/m4v", new String[]{ "m4v", "mp4" }); // Mpeg 4 v2
        mExtensionFromMimeTypeMap.put("video/mpeg", new String[]{ "mpg" }); // MPEG video
        mExtensionFromMimeTypeMap.put("video/x-ms-wmv", new String[]{ "wmv" }); // Windows media video file
        mExtensionFromMimeTypeMap.put("video/x-ms-asf", new String[]{ "asf" }); // Advanced systems format

        mExtensionFromMimeTypeMap.put("image/vnd.adobe.photoshop", new String[]{ "psd" }); // Photoshop
        mExtensionFromMimeTypeMap.put("image/bmp", new String[]{ "bmp" }); // Bitmap
        mExtensionFromMimeTypeMap.put("image/gif", new String[]{ "gif" }); // GIF image
        mExtensionFromMimeTypeMap.put("image/png", new String[]{ "png" }); // PNG image
        // "jpg" is first, so createFileName("42", "image/jpeg") returns "42.jpg".
        mExtensionFromMimeTypeMap.put("image/jpeg", new String[]{ "jpg", "jpeg", "jpe" }); // JPEG image
        mExtensionFromMimeTypeMap.put("image/tiff", new String[]{ "tiff", "tiff" }); // TIFF image
        mExtensionFromMimeTypeMap.put("image/svg+xml", new String[]{ "svg" }); // SVG

        mExtensionFromMimeTypeMap.put("font/otf", new String[]{ "otf" }); // open type font
        mExtensionFromMimeTypeMap.put("application/font-sfnt", new String[]{ "otf" }); // open type font
        mExtensionFromMimeTypeMap.put("font/ttf", new String[]{ "ttf" }); // TrueType font
        mExtensionFromMimeTypeMap.put("application/x-font-truetype", new String[]{ "ttf" }); // TrueType font
    }

    /**
     * Creates the root directory on demand, so any path method below may touch the file system
     * even when only reading.
     */
    public String getRootDirectory() {
        if (!storage.isDirectoryExists(rootDirectory)) {
            storage.createDirectory(rootDirectory);
        }
        return rootDirectory;
    }

    /**
     * Joins the root and the given name with File.separator and creates that directory if it is
     * absent.
     */
    private String getSubdirectory(String name) {
        String dirPath = getRootDirectory() + File.separator + name;
        if (!storage.isDirectoryExists(dirPath)) {
            storage.createDirectory(dirPath);
        }
        return dirPath;
    }

    /**
     * Only replaces the field; it neither moves files nor updates the preference, so a new
     * instance returns to the preference's root.
     */
    public void setRootDirectory(String rootDirectory) {
        this.rootDirectory = rootDirectory;
    }

    /**
     * The target folder comes from the name's extension: "photo.PNG" resolves to "png", then
     * "image/png", then root/Image/photo.PNG.
     */
    public boolean createFile(String fileName, byte[] data) throws IllegalArgumentException {
        return storage.createFile(getFilePath(fileName), data);
    }

    /**
     * Uses the same extension routing, so a file is only found in the subfolder its current name
     * maps to.
     */
    public File getFile(String fileName) {
        return storage.getFile(getFilePath(fileName));
    }

    public boolean fileExists(String fileName) {
        return storage.isFileExist(getFilePath(fileName));
    }

    /**
     * Creates the root and the chosen subdirectory even when the caller only checks for existence.
     */
    private String getFilePath(String fileName) throws IllegalArgumentException {
        return getSubdirectory(getSubdirectoryName(fileName)) + File.separator + fileName;
    }

    /**
     * Returns its argument unchanged.
     */
    public String getFileName(String discoverFileUrl) {
        return discoverFileUrl;
    }

    /**
     * Null when the name has no dot and also when the extension is not in the table.
     */
    public String getMimeType(String fileName) {
        String extension = resolveExtension(fileName);
        if (extension == null) {
            Log.e(TAG, "getMimeType() called with: file:" + fileName + " is malformed, it requires a file extension.");
            return null;
        }
        return getMimeTypeFromExtension(extension);
    }

    /**
     * The argument is handed to storage as given rather than routed through getFilePath; returns 0
     * when no file exists there.
     */
    public long getFileSize(String fileName) {
        File file = storage.getFile(fileName);
        if (file != null && file.exists()) {
            return file.length();
        }
        return 0;
    }

    /**
     * The MIME type is split on File.separator, which is "/" on Android, so "image/png" gives
     * ["image","png"] and DIR_IMAGE, while "application/pdf" gives DIR_FILES.
     */
    public String getSubdirectoryName(String fileName) throws IllegalArgumentException {
        String mime = getMimeType(fileName);
        String name;
        if (mime != null) {
            String[] parts = mime.split(File.separator);
            // A MIME type without exactly one separator also falls back to DIR_FILES.
            if (parts.length == 2) {
                switch (parts[0]) {
                    case Mime.AUDIO:
                        name = DIR_AUDIO;
                        break;
                    case Mime.IMAGE:
                        name = DIR_IMAGE;
                        break;
                    case Mime.VIDEO:
                        name = DIR_VIDEO;
                        break;
                    default:
                        name = DIR_FILES;
                        break;
                }
            } else {
                name = DIR_FILES;
            }
        } else {
            name = DIR_FILES;
        }
        return name;
    }

    public String[] getExtension(String mimeType) {
        return getExtensionFromMimeType(mimeType);
    }

    /**
     * Appends the first listed extension, e.g. ("7", "text/plain") gives "7.txt"; an unknown MIME
     * type returns the id with no extension.
     */
    public String createFileName(String id, String mimeType) {
        if (getExtension(mimeType) != null) {
            return id + "." + getExtension(mimeType)[0];
        }
        return id;
    }

    /**
     * Drops any query part, takes the text after the last dot, cuts it at "%" or "/", then
     * lowercases: "docs/Report.PDF?v=2" becomes "pdf". A null name throws NullPointerException.
     */
    public String resolveExtension(String fileName) {
        if (fileName.contains("?")) {
            fileName = fileName.substring(0, fileName.indexOf("?"));
        }

        // No dot at all, even in a directory segment, means no extension.
        if (fileName.lastIndexOf(".") == -1) {
            return null;
        }
        else {
            String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
            // Cuts at the first percent sign, so "clip.mp4%3Fa" yields "mp4".
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }

            // Handles a dot inside a directory segment: "a.b/file" yields "b".
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();
        }
    }
    /**
     * @return Set of supported file types within this container
     */
    public Set<String> getSupportedFileTypes() {
        // Returns the map's live key view, so removing from it also removes the mapping.
        return mExtensionToMimeTypeMap.keySet();
    }

    /**
     * @return Set of supported mime types within this container
     */
    public Set<String> getSupportedMimeTypes() {
        return mExtensionFromMimeTypeMap.keySet();
    }

    /**
     * A zero labelRes means the label is stored as a plain string; otherwise it is read from
     * resources. The result names the external storage directory.
     */
    private static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * force is the wanted value of the internal-memory preference: true moves to internal storage,
     * false to external; if storage is already there the call does nothing.
     */
    public void moveFiles(boolean force) {
        if (isInternalMemoryInUse() == force) {
            return;
        }
        String dir;
        // The destination is always the opposite of the location currently in use.
        if (isInternalMemoryInUse()) {
            dir = storage.getExternalStorageDirectory(getApplicationName(mContext));
        } else {
            dir = storage.getInternalFilesDirectory();
        }
        if (!storage.isDirectoryExists(dir)) {
            storage.createDirectory(dir);
        }

        // copy
        List<File> nestedFiles = storage.getNestedFiles(rootDirectory);
        if (!nestedFiles.isEmpty()) {
            // Each file is recreated under the subfolder its own name maps to, so the destination
            // keeps the same layout as the source.
            for (File one : nestedFiles) {
                String name = getSubdirectoryName(one.getName());
                if (!storage.isDirectoryExists(dir + File.separator + name)) {
                    storage.createDirectory(dir + File.separator + name);
                }
                // Files already present at the destination are kept, so repeating a move after a
                // partial failure does not overwrite them.
                if (!storage.isFileExist(dir + File.separator + name + File.separator + one.getName())) {
                    try {
                        if (!storage.createFile(dir + File.separator + name + File.separator + one.getName(), FileUtils.readFileToByteArray(one))) {
                            Log.e(TAG, "Could not create file: " + dir + File.separator + name + File.separator + one.getName());
                            // Stopping here leaves the source files, the root and the preference
                            // untouched, so the old location stays in use.
                            return;
                        }
                    } catch (IOException e) {
                        Log.e(TAG, "Could not create file: " + dir + File.separator + name + File.separator + one.getName(), e);
                        return;
                    }
                }
            }
        }

        // delete
        try {
            // Reached only after every file was copied or already present at the destination.
            deleteCopiedFiles();
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Deletes the files, then the four known subfolders, then the root, and finally switches the
     * preference and the root field to the other location.
     */
    private void deleteCopiedFiles() throws GeneralSecurityException {
        // delete all
        List<File> nestedFiles = storage.getNestedFiles(rootDirectory);
        for (File one : nestedFiles) {
            storage.deleteFile(one.getAbsolutePath());
        }
        if (storage.isDirectoryExists(rootDirectory + File.separator + DIR_AUDIO)) {
            storage.deleteDirectory(rootDirectory + File.separator + DIR_AUDIO);
        }
        if (storage.isDirectoryExists(rootDirectory + File.separator + DIR_IMAGE)) {
            storage.deleteDirectory(rootDirectory + File.separator + DIR_IMAGE);
        }
        if (storage.isDirectoryExists(rootDirectory + File.separator + DIR_VIDEO)) {
            storage.deleteDirectory(rootDirectory + File.separator + DIR_VIDEO);
        }
        if (storage.isDirectoryExists(rootDirectory + File.separator + DIR_FILES)) {
            storage.deleteDirectory(rootDirectory + File.separator + DIR_FILES);
        }
        if (storage.isDirectoryExists(rootDirectory)) {
            storage.deleteDirectory(rootDirectory);
        }
        String newRoot;
        boolean internalMemoryInUse;
        // Chooses the target the same way moveFiles did, so the new root is the directory the
        // files were copied into.
        if (isInternalMemoryInUse()) {
            newRoot = storage.getExternalStorageDirectory(getApplicationName(mContext));
            internalMemoryInUse = false;
        } else {
            newRoot = storage.getInternalFilesDirectory();
            internalMemoryInUse = true;
        }

        // save new root directory
        setInternalMemoryInUse(internalMemoryInUse);
        setRootDirectory(newRoot);
    }

    /**
     * A failure to read the preference is logged and treated as false, i.e. external storage.
     */
    private boolean isInternalMemoryInUse() {
        try {
            return mSharedPreferencesManager.getBooleanSharedPreference(SharedPreferencesManagerImpl.PREF_USE_INTERNAL_MEMORY, false);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Errors from the preference store are passed to the caller.
     */
    private void setInternalMemoryInUse(boolean value) throws GeneralSecurityException {
        mSharedPreferencesManager.setSharedPreference(SharedPreferencesManagerImpl.PREF_USE_INTERNAL_MEMORY, value);
    }
}
