/*
 * Abstract base that builds SSOSession objects from a type string and holds one servlet
 * HttpSession for subclasses to use.
 */
package com.veldetro.sso.client;

import com.veldetro.sso.client.session.SSOSession;

import javax.servlet.http.HttpSession;

public abstract class Factory {
    /**
     * Stays null until setSession is called.
     */
    private HttpSession session;

    public abstract SSOSession getSSOSession(String sessionType);

    public HttpSession getSession() {
        return session;
    }

    public void setSession(HttpSession session) {
        this.session = session;
    }
}
