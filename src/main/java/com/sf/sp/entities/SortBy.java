package com.sf.sp.entities;

/**
 * Possible list order for Position list.
 * 
 */
public enum SortBy {
    /** Alphabetic order by position name */
    NAME("Name"),

    /** Descending order by usage counter */
    USAGE("Counter"),

    /** ratings */
    RATINGS_MALE("Highest rated by males"), RATINGS_FEMALE("Highest rated by females");

    private String title;

    private SortBy(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    private static String[] titles = null;
    
    public static String[] getTitles() {
        if (SortBy.titles == null) {
            // Only the first two constants, NAME and USAGE, get titles; the rating orders are left
            // out. The array is built once and then reused.
            SortBy.titles = new String[2];
            for (int i = 0; i < 2; i++) {
                SortBy.titles[i] = SortBy.values()[i].getTitle();
            }
        }
        
        return SortBy.titles;
    }

}
