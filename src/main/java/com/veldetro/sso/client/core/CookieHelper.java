/*
 * Adds one cookie with the given domain, path and max age to a response; in the Servlet API a max
 * age of zero deletes the cookie and a negative one lasts for the browser session.
 */
package com.veldetro.sso.client.core;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class CookieHelper {

	public static void addCookie(HttpServletResponse response, String domain, String path, String name, String value, int maxAge) {
		Cookie cookie = new Cookie(name, value);
		cookie.setDomain(domain);
		cookie.setPath(path);
		cookie.setMaxAge(maxAge);
		response.addCookie(cookie);
	}
}
