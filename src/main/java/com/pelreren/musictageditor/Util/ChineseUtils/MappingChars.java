/*
 * Holds a string and a string array that can travel through an Android Parcel. writeToParcel
 * writes text and then values, and CREATOR rebuilds objects through the private Parcel
 * constructor.
 */
package com.pelreren.musictageditor.Util.ChineseUtils;

import android.os.Parcel;
import android.os.Parcelable;

public class MappingChars implements Parcelable {
    public String text;
    public String[] values;

    public MappingChars() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeStringArray(values);
    }

    /**
     * The reads must keep the order writeToParcel used, text first, or the fields come back wrong.
     */
    private MappingChars(Parcel source) {
        text = source.readString();
        values = source.createStringArray();
    }

    public static final Creator<MappingChars> CREATOR = new Creator<MappingChars>() {
        public MappingChars createFromParcel(Parcel source) {
            return new MappingChars(source);
        }

        public MappingChars[] newArray(int size) {
            return new MappingChars[size];
        }
    };
}
