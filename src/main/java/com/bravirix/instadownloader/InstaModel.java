/*
 * Holds one image URL and a selection flag, both as strings, and writes them to a Parcel and reads
 * them back so that lists of them can travel in Intent extras between activities.
 */
package com.bravirix.instadownloader;

import android.os.Parcel;
import android.os.Parcelable;

public class InstaModel implements Parcelable {

    public static final Creator<InstaModel> CREATOR = new Creator<InstaModel>() {
        @Override
        public InstaModel createFromParcel(Parcel parcel) {
            return new InstaModel(parcel);
        }

        @Override
        public InstaModel[] newArray(int i) {
            return new InstaModel[i];
        }
    };
    String img_url;
    /**
     * Kept as a String; the callers in HistoryActivity always pass "0" when they build items.
     */
    String is_selected;

    public InstaModel(String img_url, String is_selected) {
        this.img_url = img_url;
        this.is_selected = is_selected;
    }

    /**
     * Must read the fields in the same order writeToParcel writes them: img_url first, then
     * is_selected.
     */
    protected InstaModel(Parcel in) {
        this.img_url = in.readString();
        this.is_selected = in.readString();
    }

    public String getImg_url() {
        return this.img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getIs_selected() {
        return this.is_selected;
    }

    public void setIs_selected(String is_selected) {
        this.is_selected = is_selected;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.img_url);
        parcel.writeString(this.is_selected);
    }
}
