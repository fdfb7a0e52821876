package com.dorrarex.SDK.download;

/**
 * Carries the app's callback, which hears how each download goes.
 */
public class DownloadConfig {

    /**
     * Each method gets the request it concerns, so one callback can serve several downloads.
     */
    public interface Callback {
        void onStart(DownloadRequest request);

        void onSuccess(DownloadRequest request);

        void onFailure(DownloadRequest request);
    }

    private final Callback callback;

    public DownloadConfig(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }
}
