/*
 * Gives the client side of SSO its request data: the caller's address as the container reports it,
 * the ticket held in the SSO cookie, and a new ticket that it fetches by POST from the SSO server,
 * whose host comes from the sso resource bundle.
 */
package com.veldetro.sso.client.core;

import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;

public class NetClientHelp {

	// 用户的ip
	public static String getIpAddr(HttpServletRequest request) {
		// This is the address of the direct peer, so behind a proxy it is the proxy's address.
		return request.getRemoteAddr();
	}

	// 从cookie中获取ticket
	public String getTicket(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		// getCookies returns null when the request carries no cookies, and a missing SSO cookie
		// also gives null.
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (WebConstants.SSO_COOKIE_KEY.equals(cookie.getName())) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	// 向sso服务端申请新的ticket
	public String newTicket(String userId, String userIp) throws IOException {
		// Loads the sso bundle from the classpath on each call; a missing bundle or key throws
		// MissingResourceException.
		ResourceBundle resource = ResourceBundle.getBundle("sso");
		PostMethod postMethod = new PostMethod("http://" + resource.getString("sso.sync.ticket.url") + "/newTicket.do");
		postMethod.addParameter("token", userId + "," + userIp);
		try {
			new HttpClient().executeMethod(postMethod);
			return postMethod.getResponseBodyAsString();
		} finally {
			// Runs in finally, so the connection is released even when executeMethod throws.
			postMethod.releaseConnection();
		}
	}
}
