/*
 * Plain holder for one comment's fields, with no behavior or checks.
 */
package com.sf.sp.entities;

public class Comment {
	
	public int id;
	public int posid;
	public int rating;
	public String author;
	public String text;
	public String date;

}
