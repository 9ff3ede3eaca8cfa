/*
 * Builds its own Retrofit for the given base URL and streams one response body to disk. It calls
 * the listener after each chunk and once more at the end, and a write failure reaches the
 * subscriber's onError.
 */
package android.tangerine.link.tangerine.service.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;
import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

/**
 * Downloads a file from a host, reporting progress as the bytes arrive. downloadAPK runs on the
 * calling thread, DownloadService's worker.
 */
public class DownloadAPI {

    private Retrofit retrofit;

    private DownloadProgressListener listener;

    public DownloadAPI(String baseUrl, DownloadProgressListener listener) {
        this.listener = listener;
        this.retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Streams url into file, making its folder, then completes the subscriber, or errs it when the
     * request or the writing fails.
     */
    public void downloadAPK(String url, final File file, Subscriber subscriber) {
        // With @Url, an absolute url replaces the base URL, so the base URL matters only for
        // relative paths. No converter is needed, because Retrofit returns a ResponseBody as is.
        retrofit.create(FileService.class)
                .download(url)
                .doOnNext(new Action1<ResponseBody>() {
                    @Override
                    public void call(ResponseBody body) {
                        try {
                            writeFile(body, file);
                        } catch (IOException e) {
                            // Wrapping the checked IOException lets RxJava pass it to the
                            // subscriber's onError.
                            throw new RuntimeException(e);
                        }
                    }
                })
                .subscribe(subscriber);
    }

    private void writeFile(ResponseBody body, File file) throws IOException {
        file.getParentFile().mkdirs();
        long contentLength = body.contentLength();
        long bytesRead = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytesRead += count;
                // The listener is called after every chunk. For a 20000-byte file, bytesRead
                // climbs to 20000 in steps of at most 8192, each call with done set to false.
                listener.update(bytesRead, contentLength, false);
            }
        }
        // This call runs after both streams are closed, so when done is true the file is complete
        // on disk.
        listener.update(bytesRead, contentLength, true);
    }

    interface FileService {

        @Streaming
        @GET
        Observable<ResponseBody> download(@Url String url);
    }
}
