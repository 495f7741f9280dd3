package com.alvobex.log.client.utils;

public class StringUtils {

	/**
	 * Returns the value, or defaultValue when the value is null.
	 */
	public static String nvl(String value, String defaultValue) {
		if( value == null ) return defaultValue ;
		return value ;
	}

}
