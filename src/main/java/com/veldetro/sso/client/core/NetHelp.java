/*
 * Tells from a request's server name whether it is an IPv4 address and which domain SSO cookies
 * are scoped to.
 */
package com.veldetro.sso.client.core;

import javax.servlet.http.HttpServletRequest;

public class NetHelp {

	// ip原样返回,域名返回根域(最后两段),如 app.example.com 返回 example.com
	public static String getDomainOrIP(HttpServletRequest request) {
		String host = request.getServerName();
		if (isIP(host)) {
			return host;
		}
		String[] labels = host.split("\\.");
		// A single-label name such as localhost has no dot, so it comes back whole.
		if (labels.length < 2) {
			return host;
		}
		return labels[labels.length - 2] + "." + labels[labels.length - 1];
	}

	public static boolean isIP(String address) {
		return address != null && address.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
	}
}
