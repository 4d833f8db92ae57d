/*
 * Drive operations: obtaining upload and download links, and transferring, storing, looking up and
 * deleting files. Several operations come in pairs, one without a callback and one taking a
 * callback for that call's outcome.
 */
package io.summa.coligo.grid.drive;

import java.io.File;
import java.util.List;

public interface IDriveManager {

    void getUploadLink();

    void getUploadLink(DriveLinkCallback driveLinkCallback);

    void getDownloadLink(String fileId);

    void getDownloadLink(String fileId, DriveLinkCallback driveLinkCallback);

    void storeFile(String fileName);

    void uploadFile(File file);

    void uploadFile(File file, FileTransferCallback fileTransferCallback);

    void downloadFile(String id);

    void downloadFile(String id, FileTransferCallback fileTransferCallback);

    File getFile(String fileName);

    void deleteFile(String fileId);

    void deleteLocalFile(String fileId);

    DriveFile getDriveFile(String fileId);

    List<DriveFile> getDriveFiles();
}
