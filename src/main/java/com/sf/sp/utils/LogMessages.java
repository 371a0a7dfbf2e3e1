/*
 * Holds a constant log message for a reload of the position list.
 */
package com.sf.sp.utils;

public final class LogMessages {
    public static final String POSITION_LIST_RELOADED  = "Position list reloaded";
}
