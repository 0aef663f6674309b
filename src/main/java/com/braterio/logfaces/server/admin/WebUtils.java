/*
 * Static helpers that read HTTP request parameters leniently and build an AiProvider from a
 * submitted form. Each reader wraps the lookup in a try block, so a missing parameter
 * (getParameter returns null) or a parse failure gives a fallback instead of an exception.
 */
package com.braterio.logfaces.server.admin;

import com.braterio.logfaces.server.ai.AiProvider;
import com.braterio.logfaces.server.ai.AiProviderType;
import com.braterio.logfaces.server.conf.XmlProperties;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;

// various web helpers for controllers
public class WebUtils {
	/**
	 * Returns a parameter or an empty string
	 */
	public static String getParameter(HttpServletRequest request, String param) {
		// Unlike the other readers this one does not trim; a missing parameter gives "" through
		// the caught NullPointerException.
		try {
			return request.getParameter(param).toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns a parameter or default string
	 */
	public static String getParameter(HttpServletRequest request, String param, String def) {
		// A present but blank value trims to "" and is returned as is; only an absent parameter
		// yields def.
		try {
			return request.getParameter(param).trim();
		} catch (Exception e) {
			return def;
		}
	}
	
	public static int getInt(HttpServletRequest request, String param, int def) {
		// For example " 42 " gives 42, while "4.2" or a value outside the int range gives def.
		try {
			return Integer.parseInt(request.getParameter(param).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static long getLong(HttpServletRequest request, String param, long def) {
		try {
			return Long.parseLong(request.getParameter(param).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static float getFloat(HttpServletRequest request, String param, float def) {
		try {
			return Float.parseFloat(request.getParameter(param).trim());
		} catch (Exception e) {
			return def;
		}
	}
	
	/**
	 * Compares the trimmed value case-insensitively to equals, so "YES" matches "yes"; an absent
	 * parameter gives false.
	 */
	public static boolean getBoolean(HttpServletRequest request, String param, String equals) {
		try {
			return request.getParameter(param).trim().equalsIgnoreCase(equals);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Boolean.parseBoolean yields true only for "true" in any letter case; every other value, and
	 * absence, give false.
	 */
	public static boolean getBoolean(HttpServletRequest request, String param) {
		try {
			return Boolean.parseBoolean(request.getParameter(param).trim());
		} catch (Exception e) {
			return false;
		}
	}
		
	/**
	 * Builds an AI provider from request parameters
	 */
	public static AiProvider getAiProvider(HttpServletRequest request) {
		AiProvider uProvider = new AiProvider();
		// An absent type falls back to CUSTOM; a name that is not an enum constant, including "",
		// makes valueOf throw IllegalArgumentException, which is not caught here.
		uProvider.setType(AiProviderType.valueOf(getParameter(request, "type", AiProviderType.CUSTOM.name())));
		
		XmlProperties props = uProvider.getConfig();
		Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = paramNames.nextElement().trim();
			String value = request.getParameter(name).trim();
			// type and method are control fields, not provider settings.
			if (StringUtils.isBlank(name) || name.equals("type") || name.equals("method")) {
				continue;
			}
			
			// option values are taken together with their names below
			if (name.startsWith("opv")) {
				continue;
			}
			
			// this is optional
			if (name.startsWith("opn-")) {
				// Optional settings arrive as pairs: opn-N holds the setting name and opv-N its
				// value, so opn-2=timeout with opv-2=30 stores timeout=30. An opn-N without a
				// matching opv-N fails with NullPointerException.
				String param = request.getParameter(name).trim();
				String num = StringUtils.split(name, "-")[1];
				value = request.getParameter("opv-" + num).trim();
				name = param;
			}
			
			// All other parameters are stored under their own trimmed name, and a later equal name
			// overwrites an earlier one.
			props.setProperty(name, value);
		}
		
		return uProvider;
	}
}
