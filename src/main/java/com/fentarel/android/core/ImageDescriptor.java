/*
 * Holds one image's path, description, server and video ids, name and type code, and lets Android
 * pass it between components as a Parcel.
 */
package com.fentarel.android.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageDescriptor implements Parcelable
{
	/**
	 * Intended values for the type field; type is a plain int, so any value is written and read
	 * back unchanged.
	 */
	public static final int TYPE_FOOTPRINT = 0;
	public static final int TYPE_BREADCRUMB = 1;
	
	public String imagePath;
	public String description;
	public long serverId;
	public int type;
	public long videoId;
	public String name;
	
	public ImageDescriptor()
    {
    }
    
    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other misreads every later field.
     */
    private ImageDescriptor(Parcel in)
    {
    	imagePath = in.readString();
    	description = in.readString();
    	serverId = in.readLong();
    	type = in.readInt();
    	videoId = in.readLong();
    	name = in.readString();
    }
	
	public int describeContents() { return 0; }

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(imagePath);
		dest.writeString(description);
		dest.writeLong(serverId);
		dest.writeInt(type);
		dest.writeLong(videoId);
		dest.writeString(name);
	}

	/**
	 * Static creator that Android uses to rebuild instances and arrays when unparcelling.
	 */
	public static final Parcelable.Creator<ImageDescriptor> CREATOR = new Parcelable.Creator<ImageDescriptor>()
	{
    	public ImageDescriptor createFromParcel(Parcel in)
    	{
    		return new ImageDescriptor(in);
    	}

    	public ImageDescriptor[] newArray(int size)
    	{
    		return new ImageDescriptor[size];
    	}
    };
}
