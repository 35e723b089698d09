/*
 * Turns a ticket passed as a request parameter into a cookie on the client's own domain. The
 * cookie is set only when a ticket parameter is present and NetClientHelp.getTicket finds no
 * ticket already on the request. A host name is prefixed with a dot; for an IP host, the server's
 * own local address is used instead. Nothing is written to the response body, and errors are only
 * printed.
 */
package com.veldetro.sso.client.servlet;

import com.veldetro.sso.client.core.CookieHelper;
import com.veldetro.sso.client.core.NetClientHelp;
import com.veldetro.sso.client.core.NetHelp;
import com.veldetro.sso.client.core.WebConstants;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CookieServlet extends HttpServlet {

	private static final long serialVersionUID = -1334093914490423930L;
	Logger log = Logger.getLogger(SSOServlet.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Null here means the parameter is absent; an empty value still passes the check below and
		// would be written as the cookie value.
		String ssoCookie=request.getParameter(WebConstants.TICKET);
		// the ticket value is a credential and is not written to the logs
		System.out.println(this.getClass().getName()+",:::::::::::::::::::ssoCookie present:"+(ssoCookie!=null));
		
		log.info(this.getClass().getName()+",:::::::::::::::::::ssoCookie present:"+(ssoCookie!=null));
		try {
			if(ssoCookie!=null){
				
				String domain=NetHelp.getDomainOrIP(request);
				System.out.println(this.getClass().getName()+"-------------------domain-------------------------"+domain);
				log.info(this.getClass().getName()+"-------------------domain-------------------------"+domain);
				NetClientHelp nc =new NetClientHelp();
				
				String ticket =nc.getTicket(request);
				
				// Null and empty are treated alike, so a ticket already known to the request stops
				// the cookie from being rewritten.
				if(ticket==null||"".equals(ticket)){
					boolean isIp =NetHelp.isIP(domain);
					if(!isIp){
						System.out.println("<-------------------   domain is not ip"+domain+"------------------------->");
						log.info("<-------------------   domain is not ip"+domain+"------------------------->");
						// For example, "app.example.com" becomes ".app.example.com".
						domain="."+domain;
					}else{
						
						// This is the address of the machine running the servlet, not the IP the
						// request was addressed to. It can throw UnknownHostException, which lands
						// in the catch below, so no cookie is set.
						InetAddress addr = InetAddress.getLocalHost();
						 String ssoCientIp = addr.getHostAddress().toString(); //获取本机ip
						 domain=ssoCientIp;
						System.out.println("<-------------------   domain is  ip"+domain+"------------------------->");
						log.info("<-------------------   domain is  ip"+domain+"------------------------->");
					}
					// The cookie uses path "/" and a final argument of -1, with the key from
					// WebConstants.SSO_COOKIE_KEY.
					CookieHelper.addCookie(response,domain, "/", WebConstants.SSO_COOKIE_KEY, ssoCookie, -1);
					System.out.println(this.getClass().getName()+"<++++++++++++++++++++++++++++++++++"+domain+"   设置cookie成功++++++++++++++++++++++++++++++++++++>");
					log.info(this.getClass().getName()+"<++++++++++++++++++++++++++++++++++"+domain+"   设置cookie成功++++++++++++++++++++++++++++++++++++>");

				}
			}
		} catch(Exception e){
			// Any failure is only printed, so the client still gets an empty response with no
			// cookie.
			e.printStackTrace();
		}
		 
		
	}

	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

}
