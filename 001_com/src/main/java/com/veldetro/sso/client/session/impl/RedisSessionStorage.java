package com.veldetro.sso.client.session.impl;

import com.veldetro.sso.client.session.SSOSession;

import org.apache.log4j.Logger;

public class RedisSessionStorage implements SSOSession {

	Logger log = Logger.getLogger(RedisSessionStorage.class);

	public void setData(String ticketCSO, String json) {
		
		System.out.println(this.getClass().getName()+",设置session缓存数据");
		log.info(this.getClass().getName()+",设置session缓存数据");
	}

	
	
	public String getData(String ticketCSO) {
		System.out.println(this.getClass().getName()+",获得session缓存数据,"+ticketCSO);
		log.info(this.getClass().getName()+",获得session缓存数据,"+ticketCSO);
		String data=null;
		return data;
	}

	public boolean deleteData(String ticketCSO) {
		boolean deleted = false;
		return deleted;
	}
}
