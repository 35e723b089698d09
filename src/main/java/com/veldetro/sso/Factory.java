/*
 * Holds an HttpSession for subclasses, which implement getSSOSession to build an SSOSession for a
 * session type name; callers set the session first.
 */
package com.veldetro.sso;

import com.veldetro.sso.client.session.SSOSession;

import javax.servlet.http.HttpSession;

/**
 * 要求：每个server端实现一套<br/>
 * 前提条件：可以获得session<br/>
 */
public abstract class Factory {
	private HttpSession session;	
	public abstract SSOSession getSSOSession(String sessionType);
	
	public HttpSession getSession() {
		return session;
	}
	public void setSession(HttpSession session) {
		this.session = session;
	}
}
