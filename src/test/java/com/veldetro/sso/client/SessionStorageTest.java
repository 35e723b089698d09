/*
 * Tests Redis-backed SSO session storage through SSOSessionFactory, using a proxied HttpSession
 * whose every call returns one fixed id, so separate factories given the same id must see the same
 * data while a new id sees none.
 */
package com.veldetro.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldetro.sso.Factory;
import com.veldetro.sso.SSOSessionFactory;
import com.veldetro.sso.client.core.WebConstants;
import com.veldetro.sso.client.session.SSOSession;

import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.junit.Test;

// session_type=redis, against the Redis at redis.host and redis.port
public class SessionStorageTest {

	static SSOSession redis(String sessionId) {
		Factory factory = new SSOSessionFactory();
		// Every call on the fake session, getId included, returns sessionId.
		factory.setSession(SSOClientTest.fake(HttpSession.class, (name, args) -> sessionId));
		return factory.getSSOSession("redis");
	}

	@Test
	public void redisKeepsEachSessionsDataApart() {
		String sessionId = UUID.randomUUID().toString();
		SSOSession session = redis(sessionId);
		session.setData(WebConstants.SESSION_DATA, "erin");
		assertEquals("erin", redis(sessionId).getData(WebConstants.SESSION_DATA));
		// A fresh random id finds nothing, so stored keys are scoped to their session id.
		assertNull(redis(UUID.randomUUID().toString()).getData(WebConstants.SESSION_DATA));
		assertTrue(session.deleteData(WebConstants.SESSION_DATA));
		// The second delete returns false because the key is already gone.
		assertFalse(session.deleteData(WebConstants.SESSION_DATA));
		assertNull(session.getData(WebConstants.SESSION_DATA));
	}
}
