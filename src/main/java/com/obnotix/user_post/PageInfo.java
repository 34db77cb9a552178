/*
 * Carries a page's identity, post counts and logo details between Android components by writing
 * them to a Parcel and rebuilding them from one.
 */
package com.obnotix.user_post;

import android.os.Parcel;
import android.os.Parcelable;

public class PageInfo implements Parcelable {
	public String pageID;
    public String pageName;
    public long pageTodayPost;
    public long pageTotalPost;
    public String pageLogoUrl;
    public long pageLogoVersion;
    
    public static final Parcelable.Creator<PageInfo> CREATOR = new Creator<PageInfo>() {
        @Override
        public PageInfo[] newArray(int size) {
            return new PageInfo[size];
        }
        @Override
        public PageInfo createFromParcel(Parcel source) {
        	PageInfo pi=new PageInfo();
        	// Fields must be read in exactly the order writeToParcel writes them, because a Parcel
        	// has no field names and any mismatch shifts every later value.
        	pi.pageID=source.readString();
        	pi.pageName=source.readString();
        	pi.pageTodayPost=source.readLong();
        	pi.pageTotalPost=source.readLong();
        	pi.pageLogoUrl=source.readString();
        	pi.pageLogoVersion=source.readLong();
            return pi;
        }
    };
	/**
	 * @return 返回一个0 表示默认
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any new field has to be written here and read in createFromParcel at the same position.
		dest.writeString(pageID);
		dest.writeString(pageName);
		dest.writeLong(pageTodayPost);
		dest.writeLong(pageTotalPost);
		dest.writeString(pageLogoUrl);
		dest.writeLong(pageLogoVersion);
	}
}
