/*
 * Holds the set of MIME types a file source accepts. ContentFileSource passes it as an array to
 * the picker's EXTRA_MIME_TYPES.
 */
package io.summa;

import java.util.HashSet;
import java.util.Set;

/**
 * This class received files from {@link MediaToolkit} probably from file system.
 */
public abstract class ContextualFileSource extends Contextual implements FileSource {

    private Set<String> supportedFileTypes = new HashSet<>();

    Set<String> getSupportedFileTypes() {
        return supportedFileTypes;
    }

    String[] getSupportedFileTypesAsArray() {
        String[] arr = new String[supportedFileTypes.size()];
        return supportedFileTypes.toArray(arr);
    }

    void setSupportedFileTypes(Set<String> value) {
       // Stores the caller's set itself, so later changes to it affect this source.
       this.supportedFileTypes = value;
    }

}
