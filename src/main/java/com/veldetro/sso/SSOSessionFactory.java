/*
 * Picks where SSO session data is kept: the type "redis" gives Redis storage keyed by the current
 * session's id, and any other type, null included, wraps the HttpSession.
 */
package com.veldetro.sso;

import com.veldetro.sso.client.session.SSOSession;
import com.veldetro.sso.client.session.impl.HttpSessionStorage;
import com.veldetro.sso.client.session.impl.RedisSessionStorage;

public class SSOSessionFactory extends Factory {

	public SSOSession getSSOSession(String sessionType) {
		if ("redis".equals(sessionType)) {
			return new RedisSessionStorage(getSession().getId());
		}
		return new HttpSessionStorage(getSession());
	}
}
