package com.dorrarex.SDK.download;

import java.io.File;

/**
 * What to download: the URL, the file it lands in, its expected MD5 checksum and the request id
 * sent with it.
 */
public class DownloadRequest {
    private final String url;
    private final File file;
    private final String checksum;
    /**
     * The tests' server sees this value appended to the query as requestID, and the callbacks get
     * it back through the request.
     */
    private final String requestId;

    /**
     * No argument is checked here, and nulls are stored as given.
     */
    public DownloadRequest(String url, File file, String checksum, String requestId) {
        this.url = url;
        this.file = file;
        this.checksum = checksum;
        this.requestId = requestId;
    }

    public String getUrl() {
        return url;
    }

    public File getFile() {
        return file;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getRequestId() {
        return requestId;
    }
}
