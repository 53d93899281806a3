package com.example.breton.publicationxmlparser.viewer.models.markup;

import android.os.Parcel;
import android.os.Parcelable;

public class OVSlideShowItem  implements Parcelable {


    // slideshow detail
    private OVAsset ovAsset;
    private String assetRef;
    private String clickEvent;
    private String clickValue;
    private String ssVersionTag;
    // caption info
    private String captionTitle;
    private String captionDescription;
    private String captionCopyright;

    /**
     * Leaves every field null until the setters fill it.
     */
    public OVSlideShowItem() { }

    // Parcel

    protected OVSlideShowItem(Parcel in) {
        // slideshow detail
        clickEvent = in.readString();
        // Reads must match writeToParcel exactly: clickEvent, clickValue, assetRef, ssVersionTag,
        // then the three captions, then the asset. This differs from the field declaration order,
        // and swapping two reads would silently put one string into the other field.
        clickValue = in.readString();
        assetRef = in.readString();
        ssVersionTag = in.readString();
        // caption info
        captionTitle = in.readString();
        captionDescription = in.readString();
        captionCopyright = in.readString();
        // slide show asset
        ovAsset = in.readParcelable(OVAsset.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR field to rebuild items from a Parcel; newArray supplies
     * typed arrays.
     */
    public static final Creator<OVSlideShowItem> CREATOR = new Creator<OVSlideShowItem>() {
        @Override
        public OVSlideShowItem createFromParcel(Parcel in) {
            return new OVSlideShowItem(in);
        }

        @Override
        public OVSlideShowItem[] newArray(int size) {
            return new OVSlideShowItem[size];
        }
    };

    public OVAsset getOvAsset() {
        return this.ovAsset;
    }

    public void setOvAsset(OVAsset ovAsset) {
        this.ovAsset = ovAsset;
    }

    public String getClickEvent() {
        return this.clickEvent;
    }

    public void setClickEvent(String clickEvent) {
        this.clickEvent = clickEvent;
    }

    public String getClickValue() {
        return this.clickValue;
    }

    public void setClickValue(String clickValue) {
        this.clickValue = clickValue;
    }

    public String getAssetRef() {
        return this.assetRef;
    }

    public void setAssetRef(String assetRef) {
        this.assetRef = assetRef;
    }

    public String getSsVersionTag() {
        return this.ssVersionTag;
    }

    public void setSsVersionTag(String ssVersionTag) {
        this.ssVersionTag = ssVersionTag;
    }

    public String getCaptionTitle() {
        return this.captionTitle;
    }

    public void setCaptionTitle(String captionTitle) {
        this.captionTitle = captionTitle;
    }

    public String getCaptionDescription() {
        return this.captionDescription;
    }

    public void setCaptionDescription(String captionDescription) {
        this.captionDescription = captionDescription;
    }

    public String getCaptionCopyright() {
        return this.captionCopyright;
    }

    public void setCaptionCopyright(String captionCopyright) {
        this.captionCopyright = captionCopyright;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // slideshow detail
        dest.writeString(clickEvent);
        // Keep this order in step with the Parcel constructor.
        dest.writeString(clickValue);
        dest.writeString(assetRef);
        dest.writeString(ssVersionTag);
        // caption
        dest.writeString(captionTitle);
        dest.writeString(captionDescription);
        // The asset is written last. writeParcelable records its class name, and the constructor
        // reads it back with OVAsset's class loader; a null asset is written as a null marker and
        // reads back as null.
        dest.writeString(captionCopyright);
        // slide show asset
        dest.writeParcelable(ovAsset, flags);
    }

}
