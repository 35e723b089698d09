/*
 * Stores, reads and deletes JSON strings under a ticket key for a session.
 */
package com.veldetro.sso.client.session;

public interface SSOSession {

	public void setData(String ticketCSO, String json);

	public String getData(String ticketCSO);

	public boolean deleteData(String ticketCSO);
}
