/*
 * Contract for a component that delivers one video to a callback.
 */
package io.summa;

interface VideoSource {

    void obtainVideo(VideoCallback callback) throws IllegalStateException;
}
