/*
 * Holds one card application as a display label and an application identifier string, and copies
 * both through an Android Parcel so the pair can be passed in an Intent or Bundle. The Parcel
 * constructor reads the label and then the identifier, in the order writeToParcel writes them.
 * Changing one order without the other would swap the two values.
 */
package com.cyvenia.mintegrate.core.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Represents an item selected from a list of available applications on the card.
 */
public class ApplicationSelectionItem implements Parcelable {
    private String applicationLabel;
    private String aidIcc;

    public String getApplicationLabel() {
        return applicationLabel;
    }

    public void setApplicationLabel(String applicationLabel) {
        this.applicationLabel = applicationLabel;
    }

    public String getAidICC() {
        return aidIcc;
    }

    public void setAidICC(String aidIcc) {
        this.aidIcc = aidIcc;
    }

    public ApplicationSelectionItem(Parcel in) {
        this.applicationLabel = in.readString();
        this.aidIcc = in.readString();
    }

    public ApplicationSelectionItem(){}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.applicationLabel);
        dest.writeString(this.aidIcc);
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances and arrays, and it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<ApplicationSelectionItem> CREATOR =
            new Parcelable.Creator<ApplicationSelectionItem>() {

        @Override
        public ApplicationSelectionItem createFromParcel(Parcel in) {
            return new ApplicationSelectionItem(in);
        }

        @Override
        public ApplicationSelectionItem[] newArray(int size) {
            return new ApplicationSelectionItem[size];
        }
    };
}
