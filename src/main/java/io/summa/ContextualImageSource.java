package io.summa;

/**
 * This class received images from {@link MediaToolkit} using camera app.
 * Make sure camera access specified in {@code AndroidManifest.xml}.
 */
public abstract class ContextualImageSource extends Contextual implements ImageSource {}
