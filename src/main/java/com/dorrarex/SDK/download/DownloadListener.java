/*
 * Forwards a download's start, success and failure to the app's callback on the main thread. Each
 * method posts to a Handler bound to the context's main looper, so the callback runs later, in
 * posting order, whatever thread reported the event.
 */
package com.dorrarex.SDK.download;

import android.content.Context;
import android.os.Handler;

/**
 * Hands a download's start, success and failure to the app's callback on the main thread.
 */
public class DownloadListener {
    private final Handler handler;
    private final DownloadRequest request;
    private final DownloadConfig.Callback callback;

    public DownloadListener(Context context, DownloadRequest request, DownloadConfig config) {
        this.handler = new Handler(context.getMainLooper());
        this.request = request;
        this.callback = config.getCallback();
    }

    public void onStart() {
        handler.post(() -> callback.onStart(request));
    }

    public void onSuccess() {
        handler.post(() -> callback.onSuccess(request));
    }

    public void onFailure() {
        handler.post(() -> callback.onFailure(request));
    }
}
