/*
 * Holds the filters for a guide search, where -1, null or false mean unset, and writes the set
 * ones into request parameters named "Crit.*". It is Parcelable so it can travel inside Android
 * parcels.
 */
package com.fentarel.android.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.fentarel.android.net.OperationParams;

public class SearchCriteria implements Parcelable
{
	public int CategoryId = -1;
	
	public int CountryId = -1;
	
	public int LanguageId = -1;
	
	public int SearcherUserId = -1;
	
	public int MinStarsRating = -1;
	
	public String City = null;
	
	public String Tags = null;
	
	public boolean OnlyAdvertisement = false;

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side requires the
	 * same change on the other. The boolean travels as 1 or 0.
	 */
	private SearchCriteria (Parcel parcel)
	{
		CategoryId = parcel.readInt ();
		CountryId = parcel.readInt ();
		LanguageId = parcel.readInt ();
		SearcherUserId = parcel.readInt ();
		MinStarsRating= parcel.readInt ();
		City = parcel.readString ();
		Tags = parcel.readString ();
		OnlyAdvertisement = parcel.readInt () == 1 ? true: false;
	}

	public SearchCriteria ()
	{		
	}

	/**
	 * Only positive ids and ratings and non-empty strings are sent, so 0 is treated like -1. For
	 * example, CategoryId 7 adds "Crit.CategoryId"="7", while CategoryId 0 adds nothing. A false
	 * OnlyAdvertisement adds no parameter at all rather than "false".
	 */
	public void fillParams (OperationParams aParams)
	{
		if (CategoryId > 0)
		{
			aParams.put ("Crit.CategoryId", String.valueOf(CategoryId));
		}
		
		if (CountryId  > 0)
		{
			aParams.put ("Crit.CountryId", String.valueOf (CountryId));
		}
		
		if (SearcherUserId  > 0)
		{
			aParams.put ("Crit.SearcherUserId", String.valueOf (SearcherUserId));
		}
		
		if (MinStarsRating  > 0)
		{
			aParams.put ("Crit.MinStarsRating", String.valueOf (MinStarsRating));
		}
		
		if (LanguageId  > 0)
		{
			aParams.put ("Crit.LanguageId", String.valueOf (LanguageId));
		}
		if (Tags  != null && Tags.length () > 0)
		{
			aParams.put ("Crit.Tags", Tags);
		}
		if (City  != null && City.length () > 0)
		{
			aParams.put ("Crit.City", City);
		}
		
		if (OnlyAdvertisement)
		{
			aParams.put ("Crit.OnlyAdvertisement", "true");
		}
	}
	
	@Override
	public int describeContents ()
	{
		return 0;
	}

	@Override
	public void writeToParcel (Parcel out, int flags)
	{
		out.writeInt (CategoryId);
		out.writeInt (CountryId);
		out.writeInt (LanguageId);
		out.writeInt (SearcherUserId);
		out.writeInt (MinStarsRating);
		out.writeString (City);
		out.writeString (Tags);
		out.writeInt (OnlyAdvertisement? 1 :0);
	}	

	/**
	 * Android uses this static CREATOR to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<SearchCriteria> CREATOR = new Parcelable.Creator<SearchCriteria> () {
		@Override
		public SearchCriteria createFromParcel (Parcel aParcel)
		{
			return new SearchCriteria (aParcel);
		}

		@Override
		public SearchCriteria[] newArray (int aSize)
		{
			return new SearchCriteria[aSize];
		}
	};

}
