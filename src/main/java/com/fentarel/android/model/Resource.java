/*
 * Describes a resource whose fields are all strings, ordered by size.
 */
package com.fentarel.android.model;

public class Resource implements Comparable<Resource>{
	
	public Resource(String id, String name, String roles, String size, String type,
			String url, String description) {
		super();
		this.id = id;
		this.name = name;
		this.roles = roles;
		this.size = size;
		this.type = type;
		this.url = url;
		this.description = description;
	}

	public String id;
	public String name;
	public String roles;
	public String size;
	public String type;
	public String url;
	public String description;
	
	@Override
	public int compareTo(Resource aResource) {
		// Null sizes sort last: null against non-null gives 1, and two nulls give 0. Otherwise
		// sizes compare as numbers, so "900" comes before "1000"; a non-numeric size throws
		// NumberFormatException.
		if(aResource.size==null|| size==null)return size==null ? (aResource.size==null ? 0 : 1) : -1;
		Long otherSize =Long.valueOf(aResource.size);
		Long thisSize=Long.valueOf(this.size);
		return thisSize.compareTo(otherSize);
	}
}
