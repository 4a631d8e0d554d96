/*
 * Callback for reporting done/total progress and polling for cancellation.
 */
package org.norrilio.android;

public interface ProgressListener {
    void onProgress(long done, long total);
    boolean isCancelled();
}
