/*
 * Declares a public class with no fields or methods of its own.
 */
package com.veldetro.sso.client.core;

public class TicketHelp {
}
