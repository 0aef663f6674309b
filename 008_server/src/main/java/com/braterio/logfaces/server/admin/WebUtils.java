/*
 * Static helpers that read HTTP request parameters and fall back to a default when the parameter
 * is absent or cannot be parsed. They do this by catching any exception, including the
 * NullPointerException from a missing parameter.
 */
package com.braterio.logfaces.server.admin;

import jakarta.servlet.http.HttpServletRequest;

public class WebUtils {

    /**
     * Returns the value without trimming, or "" when the parameter is missing.
     */
    public static String getParameter(final HttpServletRequest request, final String name) {
        try {
            return request.getParameter(name).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Trims the value. Only a missing parameter yields defaultValue, so an all-blank value returns
     * "".
     */
    public static String getParameter(final HttpServletRequest request, final String name, final String defaultValue) {
        try {
            return request.getParameter(name).trim();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * For example, " 42 " gives 42, while "4.2" or a missing parameter gives defaultValue.
     */
    public static int getInt(final HttpServletRequest request, final String name, final int defaultValue) {
        try {
            return Integer.parseInt(request.getParameter(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static long getLong(final HttpServletRequest request, final String name, final long defaultValue) {
        try {
            return Long.parseLong(request.getParameter(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static float getFloat(final HttpServletRequest request, final String name, final float defaultValue) {
        try {
            return Float.parseFloat(request.getParameter(name).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The third argument is the value to match, not a fallback. The result is true only when the
     * trimmed parameter equals it ignoring case, e.g. "YES" against "yes"; a missing parameter
     * gives false.
     */
    public static boolean getBoolean(final HttpServletRequest request, final String name, final String defaultValue) {
        try {
            return request.getParameter(name).trim().equalsIgnoreCase(defaultValue);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only "true" in any letter case, after trimming, yields true.
     */
    public static boolean getBoolean(final HttpServletRequest request, final String name) {
        try {
            return Boolean.parseBoolean(request.getParameter(name).trim());
        } catch (Exception e) {
            return false;
        }
    }
}
