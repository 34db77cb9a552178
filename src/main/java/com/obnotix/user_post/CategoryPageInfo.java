/*
 * Holds a category page and its child pages so they can be passed through a Parcel. writeToParcel
 * and CREATOR.createFromParcel must handle the fields in the same order: ID, name, the two post
 * counts, logo URL, logo version, default ID, then the child list. Changing the order on only one
 * side makes every later field be read into the wrong slot.
 */
package com.obnotix.user_post;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class CategoryPageInfo implements Parcelable {
    public String pageID;
    public String pageName;
    public long   pageTodayPost;
    public long   pageTotalPost;
    public String pageLogoUrl;
    public long   pageLogoVersion;
    public String pageDefaultID;

    /**
     * Starts empty, so a newly built object writes an empty list rather than null.
     */
    public ArrayList<PageInfo> childPageLists=new ArrayList<PageInfo>();

    public static final Parcelable.Creator<CategoryPageInfo> CREATOR=new Parcelable.Creator<CategoryPageInfo>() {
        public CategoryPageInfo createFromParcel(Parcel in) {
            CategoryPageInfo cpi=new CategoryPageInfo();
            cpi.pageID=in.readString();
            cpi.pageName=in.readString();
            cpi.pageTodayPost=in.readLong();
            cpi.pageTotalPost=in.readLong();
            cpi.pageLogoUrl=in.readString();
            cpi.pageLogoVersion=in.readLong();
            cpi.pageDefaultID=in.readString();
            // The default empty list is replaced here, and PageInfo's class loader is used so the
            // list elements can be resolved when read back.
            cpi.childPageLists=in.readArrayList(PageInfo.class.getClassLoader());
            return cpi;
        }
        public CategoryPageInfo[] newArray(int size) {
            return new CategoryPageInfo[size];
        }
    };

    public CategoryPageInfo(){}
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(pageID);
        dest.writeString(pageName);
        dest.writeLong(pageTodayPost);
        dest.writeLong(pageTotalPost);
        dest.writeString(pageLogoUrl);
        dest.writeLong(pageLogoVersion);
        dest.writeString(pageDefaultID);
        dest.writeList(childPageLists);
    }
}
