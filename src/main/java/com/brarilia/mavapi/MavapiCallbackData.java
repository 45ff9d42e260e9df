/*
 * Holds the outcome of scanning one file: its path, an optional caller object, an error code and a
 * list of malware findings that native code fills through setFilePath and addMalwareInfo. A parcel
 * carries only the path and the findings, and resetObject returns an instance to the same state
 * the no-argument constructor gives, so it can be reused for another file.
 */
package com.brarilia.mavapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;

/**
 * <h1>MavapiCallbackData</h1>
 */

public class MavapiCallbackData implements Parcelable {
    private String filePath;
    private Object userCallbackData = null;
    private int errorCode;
    private ArrayList<MavapiMalwareInfo> malwareInfos = null;

    public MavapiCallbackData() {
        filePath = "";
    }

    public MavapiCallbackData(String filePath) {
        this.filePath = filePath;
    }

    public MavapiCallbackData(String filePath, Object userCallbackData) {
        this.filePath = filePath;
        this.userCallbackData = userCallbackData;
    }

    /**
     * Native code calls this once per finding; the list is created on the first call, so
     * getMalwareInfos returns null when nothing was added.
     */
    @CalledFromNative
    private void addMalwareInfo(String name, String detection, String infoType, String output) {
        if (malwareInfos == null) {
            malwareInfos = new ArrayList<>();
        }
        malwareInfos.add(new MavapiMalwareInfo(name, detection, infoType, output));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public File getFile() {
        return new File(filePath);
    }

    public String getFilePath() {
        return filePath;
    }

    public ArrayList<MavapiMalwareInfo> getMalwareInfos() {
        return malwareInfos;
    }

    public Object getUserCallbackData() {
        return userCallbackData;
    }

    /**
     * The findings list is set back to null, not left empty, matching a freshly built object.
     */
    public void resetObject() {
        filePath = "";
        userCallbackData = null;
        errorCode = 0;

        if (malwareInfos != null) {
            malwareInfos.clear();
            malwareInfos = null;
        }
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @CalledFromNative
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setUserCallbackData(Object userCallbackData) {
        this.userCallbackData = userCallbackData;
    }

    /**
     * Only the path and findings are written, so errorCode reads back as 0 and userCallbackData as
     * null on the other side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeList(malwareInfos);
    }

    /**
     * Reads fields in the same order writeToParcel wrote them; changing one order without the
     * other misreads the parcel.
     */
    public MavapiCallbackData(Parcel in) {
        filePath = in.readString();
        malwareInfos = in.readArrayList(MavapiMalwareInfo.class.getClassLoader());
    }

    public static final Creator<MavapiCallbackData> CREATOR = new Creator<MavapiCallbackData>() {
        @Override
        public MavapiCallbackData createFromParcel(Parcel in) {
            return new MavapiCallbackData(in);
        }

        @Override
        public MavapiCallbackData[] newArray(int size) {
            return new MavapiCallbackData[size];
        }
    };
}
