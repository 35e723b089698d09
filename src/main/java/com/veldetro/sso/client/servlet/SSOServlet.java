/*
 * Answers every GET with a fixed JSON message saying the user is not logged in, and performs no
 * redirect itself. The jumpUrl field holds the SSO server's index.do address ending in "service=".
 * The jumpUrlAll field echoes the jump_url parameter, and the caller decides where to go. Both
 * request values are escaped before being placed in the JSON text.
 */
package com.veldetro.sso.client.servlet;

import com.veldetro.sso.client.core.WebConstants;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class SSOServlet extends HttpServlet {

	private static final long serialVersionUID = -1334093914490423930L;
	Logger log = Logger.getLogger(SSOServlet.class);
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Both parameters may be null; they are concatenated and escaped without checks.
		String sso_server_url=request.getParameter(WebConstants.SSO_SERVER_URL);
		String jump_url=request.getParameter(WebConstants.JUMP_URL);
		System.out.println(this.getClass().getName()+",:::::::::::::::::::sso_server_url:"+sso_server_url);
		log.info(this.getClass().getName()+",:::::::::::::::::::sso_server_url:"+sso_server_url);
		
		System.out.println(this.getClass().getName()+",:::::::::::::::::::jump_url:"+jump_url);
		log.info(this.getClass().getName()+",:::::::::::::::::::jump_url:"+jump_url);
		
		try{
			String jumpUrl="http://"+sso_server_url+"/index.do?service=";
			
			//{"jumpUrlAll":"url?params","ssoMsg":"用户未登录,请先登录!","jumpUrl":"http://sso_server_url/index.do?service=","ssoCode":"111111"}
			String json="{\"jumpUrlAll\":\""+escapeJson(jump_url)+"\",\"ssoMsg\":\"用户未登录,请先登录!\",\"jumpUrl\":\""+escapeJson(jumpUrl)+"\",\"ssoCode\":\"111111\"}";
			
			
			System.out.println("::::::::::::::::::::::::::::::::::::::ajax请求,不做跳转,返回报文:"+json+":::::::::::::::::::::::::::::::::::::::::");
			log.info("::::::::::::::::::::::::::::::::::::::ajax请求,不做跳转,返回报文:"+json+":::::::::::::::::::::::::::::::::::::::::");
			 
			
			System.out.println(":::::::::::::::::::::::::::::::::::::::还未执行response,"+request.getRequestURL()+":::::::::::::::::::::::::::::::::::::::::");
			log.info(":::::::::::::::::::::::::::::::::::::::还未执行response,"+request.getRequestURL()+":::::::::::::::::::::::::::::::::::::::::");
			
			
			// The content type and charset are set before getWriter, so the writer encodes the
			// Chinese message as UTF-8.
			response.setContentType("application/json; charset=utf-8");
			request.setCharacterEncoding("utf-8");
			response.setCharacterEncoding("utf-8");
			PrintWriter out=response.getWriter();
	
			try {
				out.println(json);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				out.flush();
				out.close();
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// escapes backslashes and quotes so request values stay inside their JSON string
	private static String escapeJson(String value) {
		if(value==null){
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
	}

}
