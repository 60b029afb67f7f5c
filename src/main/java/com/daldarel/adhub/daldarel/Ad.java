package com.daldarel.adhub.daldarel;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A house ad as the ad server describes it, plus the video that AdLoader2 downloaded for it.
 */
public class Ad implements Parcelable {
    public int id;
    // 1 plays the video in portrait, anything else in landscape.
    public int screen;
    public String ad_title;
    public String ad_descr;
    public String ad_img_icon;
    public String ad_click_url;
    public String ad_click_track_url;
    public String ad_impression_track_url;
    // The downloaded video file on disk.
    public String videoPath;

    public Ad() {
    }

    protected Ad(Parcel in) {
        id = in.readInt();
        screen = in.readInt();
        ad_title = in.readString();
        ad_descr = in.readString();
        ad_img_icon = in.readString();
        ad_click_url = in.readString();
        ad_click_track_url = in.readString();
        ad_impression_track_url = in.readString();
        videoPath = in.readString();
    }

    /**
     * Deletes the downloaded video, so that the ad is played once.
     */
    public void clearVideo() {
        if (videoPath != null) {
            new File(videoPath).delete();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(screen);
        dest.writeString(ad_title);
        dest.writeString(ad_descr);
        dest.writeString(ad_img_icon);
        dest.writeString(ad_click_url);
        dest.writeString(ad_click_track_url);
        dest.writeString(ad_impression_track_url);
        dest.writeString(videoPath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Ad> CREATOR = new Creator<Ad>() {
        @Override
        public Ad createFromParcel(Parcel in) {
            return new Ad(in);
        }

        @Override
        public Ad[] newArray(int size) {
            return new Ad[size];
        }
    };
}
