package io.summa;

import java.util.HashSet;
import java.util.Set;

/**
 * This class received videos from {@link MediaToolkit} using camera app.
 * Make sure camera access specified in {@code AndroidManifest.xml}.
 */
public abstract class ContextualVideoSource extends Contextual implements VideoSource {
    /**
     * Empty until set.
     */
    private Set<String> supportedFileTypes = new HashSet<>();

    /**
     * Returns the live set, so changes by the caller affect this source.
     */
    Set<String> getSupportedFileTypes() {
        return supportedFileTypes;
    }

    String[] getSupportedFileTypesAsArray() {
        String[] arr = new String[supportedFileTypes.size()];
        return supportedFileTypes.toArray(arr);
    }

    /**
     * Stores the given set itself, not a copy.
     */
    void setSupportedFileTypes(Set<String> value) {
        this.supportedFileTypes = value;
    }
}
