/*
 * Logs a user in by getting a ticket for the user id and the caller's IP, putting that ticket into
 * a cookie on the response, and recording the user id in an SSO session built over the HTTP
 * session. The kind of session comes from the session_type key of the "sso" resource bundle. The
 * cookie domain comes from the request: a host name gets a leading dot, while an IP is replaced by
 * this machine's own address. Any exception is printed and swallowed, so callers only ever see
 * false.
 */
package com.cloud.sso.client.local.login.impl;

import com.cloud.sso.client.local.login.ClientLocalLoginService;
import com.veldetro.sso.Factory;
import com.veldetro.sso.SSOSessionFactory;
import com.veldetro.sso.client.core.CookieHelper;
import com.veldetro.sso.client.core.NetClientHelp;
import com.veldetro.sso.client.core.NetHelp;
import com.veldetro.sso.client.core.WebConstants;
import com.veldetro.sso.client.session.SSOSession;

import java.net.InetAddress;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * 登录接口实现类
 */
public class ClientLocalLoginServiceImpl implements ClientLocalLoginService {
    Logger  log = Logger.getLogger(ClientLocalLoginServiceImpl.class);
    @Override
    public boolean optLocalLogin(HttpServletRequest request, HttpServletResponse response, String userId) {
        // Becomes true only after both the cookie and the session data have been set.
        boolean result = false;
        try {
            HttpSession httpSession = request.getSession();
            Factory factory = new SSOSessionFactory();
            factory.setSession(httpSession);
            NetClientHelp netClient = new NetClientHelp();
            // A missing "sso" bundle or session_type key throws here, and the method then returns
            // false.
            ResourceBundle bundle = ResourceBundle.getBundle("sso");
            String sessionType = bundle.getString("session_type");

            SSOSession session = factory.getSSOSession(sessionType);
            String userIp = NetClientHelp.getIpAddr(request);
            // A null or empty user id skips all work and returns false without adding any cookie.
            if (userId != null && !userId.equals("")) {
                String ticket = netClient.newTicket(userId, userIp);
                boolean hasTicket = ticket != null && !"".equals(ticket);
                System.out.println("<-------------------   创建ticket返回结果::::"+(hasTicket ? "***" : ticket)+"------------------------->");
                log.info("<-------------------   创建ticket返回结果::::"+(hasTicket ? "***" : ticket)+"------------------------->");
                // A null or empty ticket also leaves the result false.
                if (ticket != null && !"".equals(ticket)) {

                   //根据不同根域及不同ip 设置cookie
                    String domain =   NetHelp.getDomainOrIP(request);
                	 boolean isIp  = NetHelp.isIP(domain);
                    if(!isIp){
                    	System.out.println("<-------------------   domain is not ip,"+domain+"------------------------->");
                 		log.info("<-------------------   domain is not ip,"+domain+"------------------------->");
                 		// For example, host app.example.com becomes .app.example.com.
                 		domain = "."+domain;
                 	}else{
                 	     // When the request came in by IP, this server's local address is used as
                 	     // the cookie domain, not the requested one.
                 	     InetAddress addr = InetAddress.getLocalHost();
                         // 使用本机ip作为cookie域
                 		String ssoCientIp = addr.getHostAddress().toString();
                 		domain = ssoCientIp;
                 		System.out.println("<-------------------   domain is  ip"+domain+"------------------------->");
                 		log.info("<-------------------   domain is  ip"+domain+"------------------------->");
                 	}
                  // The cookie uses path "/" so every path under the chosen domain receives the
                  // ticket.
                  CookieHelper.addCookie(response,domain, "/",
                        WebConstants.SSO_COOKIE_KEY, ticket, -1);

                // The session data is written only after the cookie exists, so a successful return
                // means both are in place.
                session.setData(WebConstants.SESSION_DATA,userId);
                result = true;
                }
            }
        }catch (Exception e) {
            // The error is printed, not rethrown, so failures show up only as a false return.
            e.printStackTrace();
        }
        return result;
    }
}
