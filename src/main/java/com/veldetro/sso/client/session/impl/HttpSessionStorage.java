/*
 * Keeps SSO data as string attributes of one servlet HttpSession, each stored under the given
 * name.
 */
package com.veldetro.sso.client.session.impl;

import com.veldetro.sso.client.session.SSOSession;

import javax.servlet.http.HttpSession;

public class HttpSessionStorage implements SSOSession {

	private HttpSession session;

	public HttpSessionStorage(HttpSession session) {
		this.session = session;
	}

	public void setData(String ticketCSO, String json) {
		session.setAttribute(ticketCSO, json);
	}

	public String getData(String ticketCSO) {
		// Throws ClassCastException if something other than a String was stored under that name.
		return (String) session.getAttribute(ticketCSO);
	}

	public boolean deleteData(String ticketCSO) {
		// Checks for the attribute before removing it, so the result tells whether anything was
		// there.
		boolean deleted = session.getAttribute(ticketCSO) != null;
		session.removeAttribute(ticketCSO);
		return deleted;
	}
}
