/*
 * Downloads one requested file over HTTP(S) into a ".temp" file beside the target, resuming with a
 * Range request when a partial temp file is left over. Before renaming the temp file into place,
 * it checks the byte count against Content-Length and the file's checksum. call() runs download(),
 * which first reuses an existing target whose checksum matches. Outcomes go to a DownloadListener
 * (start, success, failure) and are logged and reported as events. retryCount is the state the
 * failure paths share: each failure lowers it, and the listener hears of failure only when it
 * reaches zero or below.
 */
package com.dorrarex.SDK.download;

import android.content.Context;
import android.os.Build;

import com.dorrarex.SDK.EventReporter;
import com.dorrarex.SDK.DownloadLogger;
import com.dorrarex.SDK.ErrorCode;
import com.dorrarex.SDK.FileChecksum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs as a Callable so it can be submitted to an executor; call() returns the target's absolute
 * path whether or not the download succeeded.
 */
public abstract class DownloadTask implements Callable<Object> {
    private DownloadListener listener;
    private DownloadRequest item;
    private boolean overwrite;
    /**
     * Failed attempts left before the listener is told of failure; set through setRetryCount, and
     * zeroed by success, cancel and thread interrupts.
     */
    private int retryCount;

    public DownloadTask(Context context, DownloadRequest downloadRequest, DownloadConfig downloadConfig, boolean overwrite) {
        item = downloadRequest;
        listener = new DownloadListener(context, item, downloadConfig);
        this.overwrite = overwrite;
        // Below API level 8 (FROYO), HTTP keep-alive is turned off process-wide through the system
        // property before any connection opens.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Builds a plain GET connection for a fresh download. It returns null when the URL with the
     * appended request id cannot be turned into a URI, and downloadFile counts that as a failed
     * attempt.
     */
    private HttpURLConnection openConnection(String urlString, String requestId) throws IOException {
        HttpURLConnection httpURLConnection;
        URL url = new URL(urlString);
        String query = url.getQuery();
        if (query == null || query.length() <= 0) {
            url = new URL(urlString + "?requestID=" + requestId);
        } else {
            url = new URL(urlString + "&requestID=" + requestId);
        }
        DownloadLogger.debug("Dorrarex_Download", "download :" + urlString);
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }
        if (uri == null) {
            httpURLConnection = null;
        } else {
            if (uri.getScheme().equalsIgnoreCase("http")) {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            } else {
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            }
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            // Both timeouts are 30 seconds; a socket timeout is an InterruptedIOException, which
            // downloadFile handles by ending retries.
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("GET");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            } else {
                System.setProperty("http.keepAlive", "true");
            }
            httpURLConnection.setDoOutput(false);
        }
        return httpURLConnection;
    }

    /**
     * Same as openConnection but with a Range header asking for the bytes from offset to the end,
     * where offset is the temp file's current length.
     */
    private HttpURLConnection openRangeConnection(String urlString, String requestId, long offset) throws IOException {
        HttpURLConnection httpURLConnection;
        URL url = new URL(urlString);
        String query = url.getQuery();
        if (query == null || query.length() <= 0) {
            url = new URL(urlString + "?requestID=" + requestId);
        } else {
            url = new URL(urlString + "&requestID=" + requestId);
        }
        DownloadLogger.debug("Dorrarex_Download", "download :" + urlString);
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }
        if (uri == null) {
            httpURLConnection = null;
        } else {
            if (uri.getScheme().equalsIgnoreCase("http")) {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            } else {
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            }
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            // ask only for the bytes missing from the partial temp file
            httpURLConnection.setRequestProperty("Range", "bytes=" + offset + "-");
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setRequestMethod("GET");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                System.setProperty("http.keepAlive", "false");
            } else {
                System.setProperty("http.keepAlive", "true");
            }
            httpURLConnection.setDoOutput(false);
        }
        return httpURLConnection;
    }

    /**
     * Makes one download attempt. Bytes go to the request's file path plus ".temp", and that file
     * is renamed onto file only after the length and checksum checks pass. success stays false on
     * every other path, so the finally block records a failure.
     */
    private void downloadFile(DownloadRequest downloadRequest, File file) {
        HttpURLConnection httpURLConnection = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        InputStream inputStream = null;
        RandomAccessFile randomAccessFile = null;
        boolean success = false;
        try {
            Thread.currentThread().setName("request.download()");
            // onStart fires on every attempt, before any connection is made.
            notifyStart();
            String tempPath = downloadRequest.getFile().getAbsolutePath() + ".temp";
            File tempFile = new File(tempPath);
            long offset = 0;
            // A leftover temp file holds an earlier partial attempt, and its length becomes the
            // resume offset; a 4096-byte temp file sends "Range: bytes=4096-".
            if (tempFile.exists()) {
                offset = tempFile.length();
                httpURLConnection = openRangeConnection(downloadRequest.getUrl(), downloadRequest.getRequestId(), offset);
            } else {
                if (!tempFile.getParentFile().exists()) {
                    tempFile.getParentFile().mkdirs();
                }
                // A failure to create the file is only logged, and the download goes on.
                try {
                    tempFile.createNewFile();
                } catch (Exception e) {
                    DownloadLogger.error("Dorrarex", ErrorCode.FILE_ERROR_CREATE.toString(), tempFile);
                }
                httpURLConnection = openConnection(downloadRequest.getUrl(), downloadRequest.getRequestId());
            }
            // Returning here still runs the finally block, so this counts as a failed attempt.
            if (httpURLConnection == null) {
                DownloadLogger.warn("Dorrarex_Download", " conn create fail ");
                return;
            }
            int responseCode = httpURLConnection.getResponseCode();
            // Statuses below 200 or at 400 and above are failures. The error body, or an empty
            // stream when there is none, is read into memory so it can be logged and reported.
            if (responseCode < 200 || responseCode >= 400) {
                inputStream = httpURLConnection.getErrorStream();
                bufferedInputStream = new BufferedInputStream(inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]));
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(256);
                while (true) {
                    int read = bufferedInputStream.read();
                    if (read == -1) {
                        break;
                    } else if (Thread.currentThread().isInterrupted()) {
                        retryCount = 0;
                    } else {
                        byteArrayOutputStream.write(read);
                    }
                }
                DownloadLogger.error("Dorrarex", ErrorCode.DOWNLOAD_ERROR_REQUEST_FAILED.toString(), downloadRequest.getUrl(), responseCode, byteArrayOutputStream.toString("UTF-8"));
                byteArrayOutputStream.close();
                HashMap hashMap = new HashMap();
                hashMap.put("downloadurl", downloadRequest.getUrl());
                hashMap.put("error", "request [" + downloadRequest.getUrl() + "] failed statusCode:" + responseCode + "response:" + byteArrayOutputStream.toString("UTF-8"));
                // Event type 14 is used for every failure report in this class and 13 only for a
                // completed download.
                EventReporter.report("Dorrarex", hashMap, 14);
            } else {
                inputStream = httpURLConnection.getInputStream();
                byte[] buffer = new byte[8192];
                // totalWritten counts only this attempt's bytes, so on resume it is compared with
                // the partial response's Content-Length: 4096 bytes on disk plus 6000 remaining
                // gives Content-Length 6000 and totalWritten 6000.
                int totalWritten = 0;
                // The resume path writes after the existing bytes through a RandomAccessFile in
                // "rws" mode, which syncs each write's content and metadata to storage. A fresh
                // download streams through a FileOutputStream that truncates the temp file.
                if (offset > 0) {
                    randomAccessFile = new RandomAccessFile(tempPath, "rws");
                    randomAccessFile.seek(offset);
                    while (true) {
                        int read = inputStream.read(buffer, 0, buffer.length);
                        if (read == -1) {
                            break;
                        } else if (Thread.currentThread().isInterrupted()) {
                            retryCount = 0;
                        } else {
                            totalWritten += read;
                            randomAccessFile.write(buffer, 0, read);
                        }
                    }
                    randomAccessFile.close();
                } else {
                    bufferedInputStream = new BufferedInputStream(inputStream);
                    bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(tempFile));
                    while (true) {
                        int read = bufferedInputStream.read(buffer);
                        if (read == -1) {
                            break;
                        } else if (Thread.currentThread().isInterrupted()) {
                            retryCount = 0;
                        } else {
                            totalWritten += read;
                            bufferedOutputStream.write(buffer, 0, read);
                        }
                    }
                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                    // Nulling the stream stops the finally block from closing it a second time.
                    bufferedOutputStream = null;
                }
                // getContentLength() is -1 when the header is absent, so such a response always
                // falls to the length branch. The checksum covers the whole temp file, including
                // bytes kept from earlier attempts, and a mismatch deletes it so the next attempt
                // starts from offset zero.
                if (totalWritten == httpURLConnection.getContentLength()
                        && !FileChecksum.compute(tempFile).equals(downloadRequest.getChecksum())) {
                    DownloadLogger.warn("Dorrarex_Download", "checksum mismatch for [" + downloadRequest.getUrl() + "]");
                    tempFile.delete();
                    Map hashMap = new HashMap();
                    hashMap.put("downloadurl", downloadRequest.getUrl());
                    hashMap.put("error", "checksum of downloaded file does not match expected checksum");
                    EventReporter.report("Dorrarex", hashMap, 14);
                } else if (totalWritten == httpURLConnection.getContentLength()) {
                    DownloadLogger.info("Dorrarex", "downloaded success [" + downloadRequest.getUrl() + "] to path: [" + tempFile + "]");
                    Map hashMap = new HashMap();
                    hashMap.put("downloadurl", downloadRequest.getUrl());
                    hashMap.put("contentlength", httpURLConnection.getContentLength());
                    EventReporter.report("Dorrarex", hashMap, 13);
                    // Only a temp file that replaced the target counts as a success.
                    success = tempFile.renameTo(file);
                    if (success) {
                        handleSuccess();
                    }
                } else {
                    DownloadLogger.error("Dorrarex", ErrorCode.DOWNLOAD_ERROR_FAIL_BY_LENGTH_NOT_EQUAL.toString(), downloadRequest.getUrl(), tempFile, totalWritten, httpURLConnection.getContentLength());
                    Map hashMap = new HashMap();
                    hashMap.put("downloadurl", downloadRequest.getUrl());
                    hashMap.put("error", "totalWriteLength=" + totalWritten + "is not equals to CntentLength" + httpURLConnection.getContentLength());
                    EventReporter.report("Dorrarex", hashMap, 14);
                }
            }
            DownloadLogger.info("Dorrarex", "task %s success." + downloadRequest.getUrl());
        } catch (InterruptedIOException e) {
            retryCount = 0;
            DownloadLogger.error("Dorrarex", ErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), e.getMessage());
            HashMap hashMap = new HashMap();
            hashMap.put("downloadurl", downloadRequest.getUrl());
            hashMap.put("error", "Got exception while trying to submit event data: " + e.getMessage());
            EventReporter.report("Dorrarex", hashMap, 14);
        } catch (Exception e) {
            DownloadLogger.error("Dorrarex", ErrorCode.API_ERROR_WHILE_SUBMIT_EXCEPTION.toString(), e.getMessage());
            HashMap hashMap = new HashMap();
            hashMap.put("downloadurl", downloadRequest.getUrl());
            hashMap.put("error", "Got exception while trying to submit event data: " + e.getMessage());
            EventReporter.report("Dorrarex", hashMap, 14);
        } finally {
            // Each resource is closed on its own, so one failing close does not skip the rest.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (randomAccessFile != null) {
                try {
                    randomAccessFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            // Every path that does not finish with a matching length and checksum and a renamed
            // file counts as one failed attempt.
            if (!success) {
                handleFailure();
            }
        }
    }

    /**
     * Records one failed attempt. With retryCount 3 and no interrupt, failures leave 2, 1, then 0,
     * and only the third calls onFailure. An interrupted thread, or a count already at 0 (which
     * becomes -1), reports at once.
     */
    private void handleFailure() {
        if (Thread.currentThread().isInterrupted()) {
            retryCount = 0;
        } else {
            retryCount--;
        }
        DownloadLogger.info("Dorrarex_Download", "downloadFileFaile, reTryCount:%d downloadFileItem_:%s", retryCount, item.getUrl());
        if (retryCount <= 0) {
            listener.onFailure();
        }
    }

    /**
     * With the count zeroed, any later failure call reports straight away.
     */
    private void handleSuccess() {
        retryCount = 0;
        listener.onSuccess();
    }

    private void notifyStart() {
        listener.onStart();
    }

    /**
     * Callers set the budget before call(); at the default 0, the first failure reports at once.
     */
    protected void setRetryCount(int count) {
        retryCount = count;
    }

    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public Object call() {
        return download();
    }

    /**
     * Zeroes the count and records a failure, so onFailure runs immediately (0 becomes -1). It
     * touches only the count and the listener, not the connection or a running thread.
     */
    public void cancel() {
        DownloadLogger.info("Dorrarex_Download", "cancel download %s", item.getUrl());
        retryCount = 0;
        handleFailure();
    }

    /**
     * Downloads when the target is missing or overwrite is set, deleting an existing target first.
     * An existing target is kept only if its checksum matches the request's; otherwise it is
     * deleted and fetched again. The returned path is the same whatever the outcome, so success is
     * known only through the listener.
     */
    public String download() {
        File file = item.getFile();
        if (!file.exists() || overwrite) {
            if (overwrite && file.exists()) {
                file.delete();
            }
            downloadFile(item, file);
        } else {
            DownloadLogger.info("Dorrarex", "request [%s] did downloaded:");
            if (FileChecksum.compute(file).equals(item.getChecksum())) {
                handleSuccess();
            } else {
                file.delete();
                downloadFile(item, file);
            }
        }
        return item.getFile().getAbsolutePath();
    }
}
