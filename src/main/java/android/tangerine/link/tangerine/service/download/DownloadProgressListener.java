package android.tangerine.link.tangerine.service.download;

public interface DownloadProgressListener {

    /**
     * contentLength is -1 when the server does not give it; done is true once the whole file is read.
     */
    void update(long bytesRead, long contentLength, boolean done);
}
