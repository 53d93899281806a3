/*
 * Holds one source page of a publication: id, name, nested jpg and thumbnail objects, a pdf
 * string, a page number kept as text, a page-text flag and a page-text filename. It is an Android
 * Parcelable, with writeToParcel and the Parcel constructor moving the fields in one shared order.
 * Fresh pages start with empty jpg and thumbnail objects, while every other field starts null.
 */
package com.example.breton.publicationxmlparser.viewer.models.publication;

import android.os.Parcel;
import android.os.Parcelable;

public class OVSourcePage  implements Parcelable {

    private String id;
    private String name;
    private OVJpg jpg;
    private OVThumbnail thumbnail;
    private String pdf;
    private String pageNumber;
    private Boolean isUsingPageText;
    private String pageTextFilename;

    /**
     * Pre-creates an empty thumbnail and jpg so their getters return non-null on a new page. A
     * page rebuilt from a Parcel gets whatever was written, which may be null.
     */
    public OVSourcePage() {
        this.thumbnail = new OVThumbnail();
        this.jpg = new OVJpg();
    }

    // Parcel

    protected OVSourcePage(Parcel in) {
        id = in.readString();
        name = in.readString();
        jpg = in.readParcelable(OVJpg.class.getClassLoader());
        thumbnail = in.readParcelable(OVThumbnail.class.getClassLoader());
        pdf = in.readString();
        pageNumber = in.readString();
        // readValue returns Object, hence the cast. Pairing it with writeValue keeps a null flag
        // as null, so the flag has three states: true, false, unset.
        isUsingPageText = (Boolean) in.readValue(Boolean.class.getClassLoader());
        pageTextFilename = in.readString();
    }

    /**
     * Android uses this CREATOR to rebuild pages from a Parcel.
     */
    public static final Creator<OVSourcePage> CREATOR = new Creator<OVSourcePage>() {
        @Override
        public OVSourcePage createFromParcel(Parcel in) {
            return new OVSourcePage(in);
        }

        @Override
        public OVSourcePage[] newArray(int size) {
            return new OVSourcePage[size];
        }
    };

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public OVJpg getJpg() {
        return this.jpg;
    }

    public void setJpg(OVJpg jpg) {
        this.jpg = jpg;
    }

    public OVThumbnail getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(OVThumbnail thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getPdf() {
        return this.pdf;
    }

    public void setPdf(String pdf) {
        this.pdf = pdf;
    }

    public String getPageNumber() {
        return this.pageNumber;
    }

    public void setPageNumber(String pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * May return null, and unboxing it directly in a condition would throw NullPointerException.
     */
    public Boolean getUsingPageText() {
        return this.isUsingPageText;
    }

    public void setUsingPageText(Boolean usingPageText) {
        isUsingPageText = usingPageText;
    }

    public String getPageTextFilename() {
        return this.pageTextFilename;
    }

    public void setPageTextFilename(String pageTextFilename) {
        this.pageTextFilename = pageTextFilename;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must mirror the Parcel constructor field for field.
        dest.writeString(id);
        dest.writeString(name);
        dest.writeParcelable(jpg, flags);
        dest.writeParcelable(thumbnail, flags);
        dest.writeString(pdf);
        dest.writeString(pageNumber);
        dest.writeValue(isUsingPageText);
        dest.writeString(pageTextFilename);
    }

}
