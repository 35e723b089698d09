/*
 * Implements the session store on Redis. Each instance is bound to one session id and keeps each
 * ticket's JSON as a field of the Redis hash named by that id. The client is static and built once
 * from the redis.host and redis.port entries of the "sso" bundle. A missing entry or a non-numeric
 * port fails class initialization.
 */
package com.veldetro.sso.client.session.impl;

import com.veldetro.sso.client.session.SSOSession;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import redis.clients.jedis.JedisPooled;

public class RedisSessionStorage implements SSOSession {

	Logger log = Logger.getLogger(RedisSessionStorage.class);

	private static ResourceBundle resource = ResourceBundle.getBundle("sso");
	private static JedisPooled jedis = new JedisPooled(resource.getString("redis.host"), Integer.parseInt(resource.getString("redis.port")));

	// 每个session的数据存放在以session id为名的hash中
	private String sessionId;

	public RedisSessionStorage(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setData(String ticketCSO, String json) {
		// HSET overwrites any earlier value for the same ticket.
		jedis.hset(sessionId, ticketCSO, json);
		System.out.println(this.getClass().getName()+",设置session缓存数据");
		log.info(this.getClass().getName()+",设置session缓存数据");
	}

	
	
	public String getData(String ticketCSO) {
		System.out.println(this.getClass().getName()+",获得session缓存数据,"+ticketCSO);
		log.info(this.getClass().getName()+",获得session缓存数据,"+ticketCSO);
		// Returns null when the field or the hash does not exist.
		return jedis.hget(sessionId, ticketCSO);
	}

	public boolean deleteData(String ticketCSO) {
		// HDEL returns the number of fields removed, so this is false when the ticket was not
		// stored.
		return jedis.hdel(sessionId, ticketCSO) > 0;
	}
}
