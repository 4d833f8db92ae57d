/*
 * Listener for drive events: link arrivals, finished uploads and downloads with their path and
 * local file, deletions, and errors.
 */
package io.summa.coligo.grid.drive;

import io.summa.coligo.grid.error.GridError;

import java.io.File;

public interface DriveListener {
    void onError(GridError gridError);

    void onUploadLinkReceived(DriveLinkResponse driveLinkResponse);

    void onDownloadLinkReceived(DriveLinkResponse driveLinkResponse);

    void onFileUploaded(String path, File file);

    void onFileDownloaded(String path, File file);

    void onFileDeleted(String fileId);
}
