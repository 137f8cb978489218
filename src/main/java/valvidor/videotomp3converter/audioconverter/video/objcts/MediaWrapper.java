package valvidor.videotomp3converter.audioconverter.video.objcts;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class MediaWrapper implements Serializable, Parcelable {
    public long dateModified = 0L;
    public String fileName;
    public String filePath;
    public long size = 0L;
    /** Uri is not serializable: Java serialization leaves it out and readObject rebuilds it. */
    public transient Uri uri;

    public static final Creator CREATOR = new Creator() {
        @Override
        public final Object createFromParcel(Parcel in) {
            return new MediaWrapper(in);
        }

        @Override
        public final Object[] newArray(int size) {
            return new MediaWrapper[size];
        }
    };

    /**
     * Fills every field from the file at the given path. If no file exists there, java.io.File
     * reports 0 for lastModified and for length, so dateModified and size stay 0.
     */
    public MediaWrapper(String tempAbsPath) {
        if (tempAbsPath == null) {
            throw new NullPointerException("uri was null");
        }
        File f = new File(tempAbsPath);
        this.uri = Uri.fromFile(f);
        this.fileName = f.getName();
        this.filePath = tempAbsPath;
        this.dateModified = f.lastModified();
        this.size = f.length();
    }

    public MediaWrapper(Parcel in) {
        fileName = in.readString();
        filePath = in.readString();
        // The Uri is parsed from the string that writeToParcel stored, not rebuilt from filePath.
        uri = Uri.parse(in.readString());
        dateModified = in.readLong();
        size = in.readLong();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        this.uri = Uri.fromFile(new File(filePath));
    }

    public final Long getDateModified() {
        return this.dateModified;
    }

    public final Long getSize() {
        return this.size;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(fileName);
        parcel.writeString(filePath);
        parcel.writeString(uri.toString());
        parcel.writeLong(dateModified);
        parcel.writeLong(size);
    }
}
