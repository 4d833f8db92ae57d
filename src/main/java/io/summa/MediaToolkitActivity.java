/*
 * Host contract: receives the toolkit instance and creates the destination files for images,
 * videos and other files.
 */
package io.summa;

import java.io.File;
import java.io.IOException;

public interface MediaToolkitActivity {

    void setToolkit(MediaToolkit toolkit);

    File createImageFile() throws IOException;

    File createVideoFile() throws IOException;

    File createFile(String extension, String suffix) throws IOException;
}
