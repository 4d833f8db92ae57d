// Stand-in for com.snatik.storage.Storage (com.snatik:storage), which no registry serves.
package com.snatik.storage;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * File and directory work on absolute paths, with java.io.
 */
public class Storage {

    private final String tag = "Storage";
    private final Context context;

    public Storage(Context context) {
        this.context = context;
    }

    public String getExternalStorageDirectory(String publicDirectory) {
        return Environment.getExternalStoragePublicDirectory(publicDirectory).getAbsolutePath();
    }

    public String getInternalFilesDirectory() {
        return context.getFilesDir().getAbsolutePath();
    }

    public boolean isDirectoryExists(String path) {
        return new File(path).isDirectory();
    }

    public boolean createDirectory(String path) {
        File directory = new File(path);
        if (directory.exists()) {
            Log.w(tag, "Directory '" + path + "' already exists");
            return false;
        }
        return directory.mkdirs();
    }

    /**
     * Deletes the directory with everything below it.
     */
    public boolean deleteDirectory(String path) {
        return deleteRecursively(new File(path));
    }

    public boolean isFileExist(String path) {
        return new File(path).exists();
    }

    public boolean createFile(String path, byte[] content) {
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(new File(path));
            // The bytes are written as given; the library first encrypts them when an encryption
            // configuration is set, and this stub has no way to set one.
            stream.write(content);
            stream.flush();
            return true;
        } catch (IOException e) {
            Log.e(tag, "Failed to create file " + path, e);
            return false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(tag, "Failed to close file " + path, e);
                }
            }
        }
    }

    public boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public File getFile(String path) {
        return new File(path);
    }

    /**
     * All files below the directory, at any depth; directories themselves are not listed.
     */
    public List<File> getNestedFiles(String path) {
        List<File> files = new ArrayList<>();
        collectFiles(new File(path), files);
        return files;
    }

    private void collectFiles(File directory, List<File> files) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    private boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }
}
