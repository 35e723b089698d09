package com.veldetro.sso;

import com.veldetro.sso.client.session.SSOSession;
import com.veldetro.sso.client.session.impl.HttpSessionStorage;

public class SSOSessionFactory extends Factory {

	public SSOSession getSSOSession(String sessionType) {
		return new HttpSessionStorage(getSession());
	}
}
