/*
 * Keeps a list's scroll state, the first visible item's position and that item's top offset from
 * the list top, and packs it into a Parcel and back so the state can be saved and restored later.
 */
package com.pelreren.musictageditor.Object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 滚动位置
 */
public class ListViewScrollPositionWithOffset implements Parcelable{
    public int position;        //列表显示第一个item的位置position
    public int offset;          //列表显示第一个item的顶部 相对list顶部的偏移量

    public ListViewScrollPositionWithOffset(int p,int o){
        this.position = p;
        this.offset = o;
    }

    /**
     * Reads the two ints in the order writeToParcel writes them, position then offset; changing
     * one order without the other would swap the values.
     */
    public ListViewScrollPositionWithOffset(Parcel in) {
        position = in.readInt();
        offset = in.readInt();
    }

    public static final Creator<ListViewScrollPositionWithOffset> CREATOR = new Creator<ListViewScrollPositionWithOffset>() {
        @Override
        public ListViewScrollPositionWithOffset createFromParcel(Parcel in) {
            return new ListViewScrollPositionWithOffset(in);
        }

        @Override
        public ListViewScrollPositionWithOffset[] newArray(int size) {
            return new ListViewScrollPositionWithOffset[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
        dest.writeInt(offset);
    }
}
