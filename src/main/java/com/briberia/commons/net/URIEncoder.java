/*
 * Deprecated helpers that only swap spaces and "%20", leaving every other character as it is.
 */
package com.briberia.commons.net;

import org.apache.commons.lang.StringUtils;

@Deprecated
public class URIEncoder {
	public static final String encodeURI(String theURI){
		return StringUtils.replace(theURI, " ", "%20");
	}
	
	public static final String encodePath(String thePath){
		return StringUtils.replace(thePath, " ", "%20");
	}
	
	public static final String decodeURI(String theURI){
		return StringUtils.replace(theURI, "%20", " ");
	}
}
