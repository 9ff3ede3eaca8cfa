/*
 * Carries a download's progress as a Parcelable, so it can travel as an Intent extra. A new
 * instance has all three values at zero until the setters fill them.
 */
package android.tangerine.link.tangerine.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Download progress, sent by DownloadService in local broadcasts to VersionHelper.
 */
public class Download implements Parcelable {

    private int progress;

    private long currentFileSize;

    private long totalFileSize;

    public Download() {
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public long getCurrentFileSize() {
        return currentFileSize;
    }

    public void setCurrentFileSize(long currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public long getTotalFileSize() {
        return totalFileSize;
    }

    public void setTotalFileSize(long totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    /**
     * None of the fields is a file descriptor, hence 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The fields are written as int, long, long. createFromParcel must read them in that same
     * order, or the values shift into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
        dest.writeLong(currentFileSize);
        dest.writeLong(totalFileSize);
    }

    /**
     * The platform looks up the creator under this field name to rebuild instances from a parcel.
     */
    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel source) {
            Download download = new Download();
            download.progress = source.readInt();
            download.currentFileSize = source.readLong();
            download.totalFileSize = source.readLong();
            return download;
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };
}
