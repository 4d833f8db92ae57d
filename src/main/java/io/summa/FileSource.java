package io.summa;

/**
 * Source of files delivered through a {@link FileCallback}.
 */
interface FileSource {
    /**
     * ContentFileSource ignores a null callback and throws IllegalStateException when no client is
     * attached.
     */
    void obtainFile(FileCallback fileCallback) throws IllegalStateException;
}
