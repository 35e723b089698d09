/*
 * Servlet filter that puts a single sign-on check in front of each request. Static files pass
 * straight through, and a request whose SSOSession already holds a user id goes on down the chain.
 * In cross-domain mode, though, a ticket request parameter always triggers a fresh sync. Otherwise
 * a ticket, from the parameter or from NetClientHelp.getTicket, is posted to the ticket sync
 * service, whose reply gives the user id; authAccount stores it and continues, or sends the user
 * to the login page when it is empty. All settings are read from the sso resource bundle on every
 * request, and checkAjax chooses between a redirect and a JSON reply.
 */
package com.veldetro.sso.client.filter;

import com.veldetro.sso.Factory;
import com.veldetro.sso.SSOSessionFactory;
import com.veldetro.sso.client.core.CookieHelper;
import com.veldetro.sso.client.core.NetClientHelp;
import com.veldetro.sso.client.core.NetHelp;
import com.veldetro.sso.client.core.WebConstants;
import com.veldetro.sso.client.session.SSOSession;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ResourceBundle;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Logger;

public class SSOClientFilter implements Filter {
	Logger log = org.apache.log4j.Logger.getLogger(SSOClientFilter.class);

	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest,
			ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// getSession() with no argument creates an HTTP session if none exists, so the SSOSession
		// below always has one to bind to.
		HttpSession httpSession = request.getSession();
		//当前tomcat服务器ip
		InetAddress addr = InetAddress.getLocalHost(); 
		// The server's own address is sent to the sync service with every ticket and is used as
		// the cookie domain when the request host is an IP.
		String ssoCientIp = addr.getHostAddress().toString();	
		//用户的ip
		String userClientIp = NetClientHelp.getIpAddr(request);
		// 获取读取属性配置文件
		ResourceBundle resource = ResourceBundle.getBundle("sso");
		//同步ticket的服务域名
		String sso_sync_ticket_url = resource.getString("sso.sync.ticket.url");
		// A "|"-separated list of image extensions; every key read here must exist in the bundle,
		// or getString throws before any branching.
		String picture_format = resource.getString("picture_format");
		// The path is servlet path plus path info, so it leaves out the context path and query
		// string when matched against the suffixes below.
		String uri = request.getServletPath();
		if (request.getPathInfo() != null) {
			uri = uri + request.getPathInfo();
		}
		
		// For example, picture_format "png|jpg" splits into two entries, and "/img/a.png" ends
		// with ".png", so it counts as a picture.
		String[] pictureFormats = picture_format.split("\\|");
		boolean isPicture = false;
		for (String str : pictureFormats) {
			if(uri.endsWith("."+str)){
				isPicture = true;
				break;
			}
		}
		boolean isAjax = isAjax(request);
		// The two cookie-setting endpoints are exempt as well, so they stay reachable while no
		// user is logged in.
		if(uri.endsWith(".css") || uri.endsWith(".js") || uri.endsWith("ssoSetCookie.sso") || uri.endsWith("setCookie.sso") || isPicture){
			System.out.println("<--------------js,css,图片文件直接放行---------------------->");
			log.info("<--------------js,css,图片文件直接放行---------------------->");
			filterChain.doFilter(request, response);
		}else{
			String sessionType = resource.getString("session_type");
			
			//获取域名
			String sso_server_url = getSsoServerUrl(resource);
			
			String cross_domain = resource.getString("cross_domain");
			// Any text other than "true" (case ignored) turns cross-domain mode off.
			boolean isCrossDomain = Boolean.valueOf(cross_domain);
			String params = request.getQueryString();
			String url = "";
			if (params != null && !params.equals("")) {
				url = URLEncoder.encode(request.getRequestURL().toString()
						+ "?" + params, "UTF-8");
			} else {
				url = URLEncoder.encode(request.getRequestURL().toString(),
						"UTF-8");
			}
			//session的操作
			Factory factory = new SSOSessionFactory();
			// The session must be bound before getSSOSession is called, so the factory has it when
			// it builds the SSOSession.
			factory.setSession(httpSession);
			SSOSession session = factory.getSSOSession(sessionType);
			//session中存储的内容
			String accountNo = session.getData(WebConstants.SESSION_DATA);
			//ticket
			String req_ticket = request.getParameter(WebConstants.TICKET);
			
			// This path runs whenever a ticket parameter is present, even if the session already
			// holds a user id, so a new ticket replaces the stored one.
			if(isCrossDomain && req_ticket!=null && !"".equals(req_ticket)){
				//域名
				String domain = NetHelp.getDomainOrIP(request);
				System.out.println(this.getClass().getName() +"-------------------domain-------------------------" + domain);
				log.info(this.getClass().getName() +"-------------------domain-------------------------" + domain);
				boolean isIp = NetHelp.isIP(domain);
				// A host name gets a leading dot so the cookie also covers its subdomains; for an
				// IP host, the server's own IP is used instead.
				if (!isIp) {
					System.out.println("<-------------------   domain is not ip"+domain+"------------------------->");
					log.info("<-------------------   domain is not ip"+domain+"------------------------->");
					domain = "."+domain;
				} else {
					domain = ssoCientIp;
					System.out.println("<-------------------   domain is  ip"+domain+"------------------------->");
					log.info("<-------------------   domain is  ip"+domain+"------------------------->");
				}
				//获取cookie
				NetClientHelp nc = new NetClientHelp();
				String cookie = nc.getTicket(request);
				// The ticket cookie is written only when the request does not already carry one,
				// so an existing value is not overwritten.
				if (cookie == null || "".equals(cookie)) {	
					// Passes maxAge -1 to CookieHelper.addCookie.
					CookieHelper.addCookie(response, domain, "/",
							WebConstants.SSO_COOKIE_KEY, req_ticket, -1);
					System.out.println("<-------------------cookie 创建的   domain::"+ domain+ "------------------------->");
					log.info("<-------------------cookie 创建的   domain::"+ domain+ "------------------------->");
				}
				try {
					String sso_url = "http://" + sso_sync_ticket_url
							+ "/"+WebConstants.TICKET+".do";
				
					String param = "token";
					// The token is ticket, server IP and user IP joined by commas.
					String param_value = req_ticket +"," + ssoCientIp + "," + userClientIp;
	
					String[] arr = post(sso_url, param, param_value);
					// post always returns a two-slot array, so arr[0] is null when the request
					// failed or the body was empty, and authAccount then redirects.
					accountNo = arr[0];
					session.setData(WebConstants.SESSION_DATA, accountNo);
					System.out.println("<-------------------------向session赋值"+WebConstants.TICKET+"::"+maskTicket(req_ticket)+",userId::"+accountNo+"------------------------->");
					log.info("<-------------------------向session赋值"+WebConstants.TICKET+"::"+maskTicket(req_ticket)+",userId::"+accountNo+"------------------------->");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Runs even if the sync threw, using whatever accountNo holds at that point.
				authAccount(filterChain, request, response, session, WebConstants.SESSION_DATA, accountNo,
					sso_server_url, url, isAjax);
			}else{
				// An empty session falls back to the ticket from NetClientHelp; with none, the
				// user goes to login.
				if (accountNo == null || accountNo.equals("")) {
					NetClientHelp nc = new NetClientHelp();
					String ticket = nc.getTicket(request);
					System.out.println("2.-------------------session为空,获得"+WebConstants.TICKET+"={" + maskTicket(ticket) + "}-------------------------");
					log.info("2.-------------------session为空,获得"+WebConstants.TICKET+"={" + maskTicket(ticket) + "}-------------------------");
					if (ticket == null || ticket.equals("")) {
						System.out.println("4.-------------------session为空,"+WebConstants.TICKET+"为空,向登录页面跳转-------------------------");
						log.info("4.-------------------session为空,"+WebConstants.TICKET+"为空,向登录页面跳转-------------------------");
						// The service parameter carries the encoded URL of this request.
						String jump_url = "http://" + sso_server_url + "/index.do?service=" + url;
						checkAjax(request, response, isAjax, jump_url, "http://" + sso_server_url + "/index.do?service=");
					} else {
						System.out.println("3.-------------------"+WebConstants.TICKET+"不为空,获得"+WebConstants.TICKET+"={" + maskTicket(ticket) + "}-------------------------");
						log.info("3.-------------------"+WebConstants.TICKET+"不为空,获得"+WebConstants.TICKET+"={" + maskTicket(ticket) + "}-------------------------");
					
					    String sso_url = "http://" + sso_sync_ticket_url
							+ "/"+WebConstants.TICKET+".do";
						String param = "token";
						String param_value = ticket +"," + ssoCientIp + "," + userClientIp;
						
						String[] arr = post(sso_url, param, param_value);
						// Unlike the cross-domain path, the id is not stored here; authAccount
						// stores it only if it is non-empty.
						accountNo = arr[0];
						System.out.println("3。<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<获得userId is::::"+arr[0]+">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
						log.info("3.<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<获得userId is::::"+arr[0]+">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
						authAccount(filterChain, request, response, session,WebConstants.SESSION_DATA, accountNo,
							sso_server_url, url, isAjax);
					}
				} else {
					System.out.println("1.-------------------session不为空,验证通过-------------------------");
					log.info("1.-------------------session不为空,验证通过-------------------------");
					// A user id already in the session is trusted without contacting the sync
					// service.
					filterChain.doFilter(request, response);
				}
			}
			
		}
	}

	// 日志中隐藏ticket的值
	private String maskTicket(String ticket) {
		// Null and empty values come back unchanged so logs still show that no ticket was present;
		// any other value is replaced by "***".
		if (ticket == null || ticket.equals("")) {
			return ticket;
		}
		return "***";
	}

	/**
	 * Http请求是否为Ajax
	 * 
	 * @param request
	 * @return
	 */
	boolean isAjax(HttpServletRequest request) {
		// The header value must equal "XMLHttpRequest" exactly, case included.
		if (request.getHeader("X-Requested-With") != null
				&& "XMLHttpRequest".equals(request
						.getHeader("X-Requested-With").toString()))
			return true;
		else
			return false;
	}

	public void init(FilterConfig filterConfig) throws ServletException {

	}

	private String[] post(String sso_url, String param, String param_value) {
		long start = System.currentTimeMillis();
		// Both slots stay null unless the reply body is non-empty.
		String[] list = new String[2];
		PostMethod postMethod = new PostMethod(sso_url);
		System.out.println(this.getClass().getName()+",数据同步请求地址:" + sso_url);
		log.info("数据同步请求地址:" + sso_url);
		// 填入表单域的值
		postMethod.addParameter(param, param_value);
		HttpClient httpClient = new HttpClient();
		try {
			// 执行postMethod
			httpClient.executeMethod(postMethod);
			// 返回结果
			String str = postMethod.getResponseBodyAsString();
			if (str != null && !str.equals("")) {
				// The reply is read as comma-separated text: the first field becomes the user id
				// and the second is kept in list[1].
				String[] arr = str.split(",");
				list[0] = arr[0];
				list[1] = arr[1];
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 释放链接
			postMethod.releaseConnection();
		}
		long end = System.currentTimeMillis();
		System.out.println("<<===================同步"+WebConstants.TICKET+"  运行时间::::::::::::::::::" + (end - start)+ "毫秒============================>>");
		log.info("<<===================同步"+WebConstants.TICKET+"  运行时间:::::::::::::::" + (end - start)+ "毫秒============================>>");
		return list;
	}

	private void authAccount(FilterChain filterChain,
			HttpServletRequest request, HttpServletResponse response,
			SSOSession session, String session_data, String accountNo,
			String sso_server_url, String url, boolean isAjax)
			throws IOException, ServletException {
		// A non-empty id is written to the session before the chain continues, so later requests
		// take the session-present path.
		if (accountNo != null && !"".equals(accountNo)) {
			System.out.println("::::::::::::::::::::::::::::::::::::::从服务端同步数据 "+session_data+":"+accountNo);
			log.info("::::::::::::::::::::::::::::::::::::::从服务端同步数据 "+session_data+":"+accountNo);
			session.setData(session_data, accountNo);
			filterChain.doFilter(request, response);
		} else {
			// The failure path mirrors the no-ticket path in doFilter, sending the user to login
			// with this request's URL as the service.
			String jump_url = "http://" + sso_server_url + "/index.do?service="+ url;
			System.out.println("::::::::::::::::::::::::::::::::::::::同步数据为空,向服务端重新跳转:"+jump_url);
			log.info("::::::::::::::::::::::::::::::::::::::同步数据为空,向服务端重新跳转:"+jump_url);
			checkAjax(request, response, isAjax, jump_url, "http://" + sso_server_url + "/index.do?service=");
		}
	}

	private void checkAjax(HttpServletRequest request, HttpServletResponse response, boolean isAjax, String jump_url,String jumpUrl) throws IOException {
		// AJAX callers cannot follow a login redirect usefully, so they get a JSON body with the
		// full jump URL, the bare login prefix and a fixed ssoCode.
		if(isAjax){
			try{
				// ajax请求不做重定向,返回json报文
				// jumpUrlAll:jump_url_all;  jumpUrl : short jump_url;
				String json="{\"jumpUrlAll\":\""+jump_url+"\","+"\"ssoMsg\":\"用户未登录,请先登录!\","+"\"jumpUrl\":\""+jumpUrl+"\","+"\"ssoCode\":\"111111\""+"}";
				
				// 返回auth错误信息
				System.out.println("::::::::::::::::::::::::::::::::::::::ajax请求,不做跳转,返回报文:"+json+":::::::::::::::::::::::::::::::::::::::::");
				log.info("::::::::::::::::::::::::::::::::::::::ajax请求,不做跳转,返回报文:"+json+":::::::::::::::::::::::::::::::::::::::::");
				System.out.println(":::::::::::::::::::::::::::::::::::::::还未执行response,"+request.getRequestURL()+":::::::::::::::::::::::::::::::::::::::::");
				log.info(":::::::::::::::::::::::::::::::::::::::还未执行response,"+request.getRequestURL()+":::::::::::::::::::::::::::::::::::::::::");
				// The content type and character encoding are set before getWriter, since a
				// writer's charset is fixed once the writer is obtained.
				response.setContentType("application/json; charset=utf-8");
				request.setCharacterEncoding("utf-8");
				response.setCharacterEncoding("utf-8");
				PrintWriter out = response.getWriter();
				try{
					out.println(json);
					out.flush();
					out.close();
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					out.flush();
					out.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			System.out.println(":::::::::::::::::::::::::::::::::::::::已经执行response,"+request.getRequestURL()+":::::::::::::::::::::::::::::::::::::::::");
			log.info(":::::::::::::::::::::::::::::::::::::::已经执行response,"+request.getRequestURL()+":::::::::::::::::::::::::::::::::::::::::");
		}else{
			// 重定向为http请求
			System.out.println("checkAjax.:::::非ajax请求:::::::::::::::::::::::::::::::::向"+this.getClass().getName()+",向服务端跳转:"+jump_url);
			log.info("checkAjax.:::::::::::::::非ajax请求:::::::::::::::::::::::向"+this.getClass().getName()+",向服务端跳转:"+jump_url);
			// Non-AJAX requests are redirected straight to the login URL.
			response.sendRedirect(jump_url);
		}
	}

	private String getSsoServerUrl(ResourceBundle resource) {
		String sso_server_url = resource.getString("sso.server.url");
		//结尾去掉"/"
		if (sso_server_url.endsWith("/"))
			sso_server_url = sso_server_url.substring(0,sso_server_url.length() - 1);
		//开头去掉"http://"
		if (sso_server_url.startsWith("http://"))
			sso_server_url = sso_server_url.replace("http://", "");
		return sso_server_url;
	}
}
