/*
 * Mutable static names for the session attribute, ticket cookie and ticket parameter, plus one
 * shared TicketHelp instance.
 */
package com.veldetro.sso.client.core;

public class WebConstants {
	public static String SESSION_DATA = "userId";
	
	public static String SSO_COOKIE_KEY = "FAIRY-SSO-KEY";
	
	public static String TICKET = "ticket";
	public static String SSO_COOKIE = "sso-cookie";
	public static String SSO_SERVER_URL = "sso_server_url";
	public static String JUMP_URL = "jump_url";
	
	public static TicketHelp ticketHelp = new TicketHelp();
}
