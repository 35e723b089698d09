/*
 * Runs the SSO server script in a separate JVM on port 8081 and runs the webapp in an in-process
 * Jetty that has only a LocalConnector, so requests need no real port 8080. Tests get real tickets
 * straight from the SSO server through sso(), pass them to pages as a query parameter or a cookie,
 * and check the status lines and headers in the raw response text. Unit-level cases build servlet
 * objects with fake(), a dynamic proxy that answers every call from one lambda keyed by method
 * name. All tests share the one server pair that start() sets up and stop() shuts down.
 */
package com.veldetro.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cloud.sso.client.local.login.impl.ClientLocalLoginServiceImpl;
import com.veldetro.sso.client.core.NetHelp;
import com.veldetro.sso.client.core.WebConstants;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// The filter and the servlets through the shipped web.xml in an embedded Jetty, against the SSO server stand-in.
public class SSOClientTest {

	/**
	 * Goes only into the Host header, yet the expected login redirect carries this host and port
	 * in its service parameter.
	 */
	static final String HOST = "localhost:8080";
	static final String LOGIN = "http://localhost:8081/index.do?service=http%3A%2F%2Flocalhost%3A8080%2Findex.html";

	static Process ssoServer;
	static Server jetty;
	static LocalConnector connector;

	@BeforeClass
	public static void start() throws Exception {
		// started as the README does
		ssoServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SsoServer.java", "8081").inheritIO().start();
		jetty = new Server();
		connector = new LocalConnector(jetty);
		jetty.addConnector(connector);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		webapp.setParentLoaderPriority(true);
		jetty.setHandler(webapp);
		jetty.start();
		// Polls port 8081 up to 100 times, 200 ms apart, about 20 seconds in all; the first
		// connect that succeeds returns from start.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("localhost", 8081)) {
				return;
			} catch (IOException e) {
				Thread.sleep(200);
			}
		}
		// Reached only when all 100 attempts failed.
		fail("the SSO server stand-in did not start");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Jetty is stopped before the SSO process; destroy does not wait for that process to exit.
		jetty.stop();
		ssoServer.destroy();
	}

	// a GET through Jetty; each header is a "Name: value" line
	static String get(String host, String path, String... headers) throws Exception {
		// The request line and Host header are written by hand; Connection: close and the blank
		// line end the request, so getResponse returns the whole response.
		StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\n");
		for (String header : headers) {
			request.append(header).append("\r\n");
		}
		return connector.getResponse(request.append("Connection: close\r\n\r\n").toString());
	}

	// the form field token posted to the stand-in, as NetClientHelp and SSOClientFilter send it
	static String sso(String path, String token) throws IOException {
		// Posts straight to the SSO server, bypassing the webapp; the body is a ticket, or
		// userId,ticket, or empty.
		PostMethod post = new PostMethod("http://localhost:8081/" + path);
		post.addParameter("token", token);
		new HttpClient().executeMethod(post);
		return post.getResponseBodyAsString();
	}

	static String sessionCookie(String response) {
		// Takes the session id from a Set-Cookie header and turns it into a Cookie request header,
		// so the next get joins that session; when no id is found, the assertion message shows the
		// full response.
		Matcher matcher = Pattern.compile("JSESSIONID=([^;\r]+)").matcher(response);
		assertTrue(response, matcher.find());
		return "Cookie: JSESSIONID=" + matcher.group(1);
	}

	@SuppressWarnings("unchecked")
	static <T> T fake(Class<T> type, BiFunction<String, Object[], Object> answer) {
		// Each call on the proxy goes to answer with the method name and its arguments; args is
		// null for methods without parameters.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> answer.apply(method.getName(), args));
	}

	@Test
	public void pageWithoutLoginGoesToTheSsoServer() throws Exception {
		// With no ticket and no session, a plain request gets a 302 to the login URL.
		String response = get(HOST, "/index.html");
		assertTrue(response, response.startsWith("HTTP/1.1 302"));
		assertTrue(response, response.contains("Location: " + LOGIN + "\r\n"));
		// With X-Requested-With the same case answers 200 with JSON that holds the login URL and
		// the code 111111, not a redirect.
		String ajax = get(HOST, "/index.html", "X-Requested-With: XMLHttpRequest");
		assertTrue(ajax, ajax.startsWith("HTTP/1.1 200"));
		assertTrue(ajax, ajax.contains("{\"jumpUrlAll\":\"" + LOGIN + "\","));
		assertTrue(ajax, ajax.contains("\"ssoCode\":\"111111\"}"));
	}

	@Test
	public void pageWithTicketIsServedAndTheSessionKeepsTheUser() throws Exception {
		String ticket = sso("newTicket.do", "alice,127.0.0.1");
		String response = get(HOST, "/index.html?ticket=" + ticket);
		assertTrue(response, response.startsWith("HTTP/1.1 200"));
		assertTrue(response, response.contains("Set-Cookie: FAIRY-SSO-KEY=" + ticket + ";"));
		// This request carries only the session cookie and no ticket, and it is still served, so
		// the user was kept in the session.
		assertTrue(get(HOST, "/index.html", sessionCookie(response)).startsWith("HTTP/1.1 200"));
		// a ticket that the SSO server does not know is sent to log in, also with cross_domain=false
		String unknown = "Location: " + LOGIN + "%3Fticket%3Dunknown\r\n";
		// The rejected ticket is appended to the service URL in encoded form: ?ticket=unknown
		// becomes %3Fticket%3Dunknown.
		assertTrue(get(HOST, "/index.html?ticket=unknown").contains(unknown));
		Locale locale = Locale.getDefault();
		// ResourceBundle.getBundle chooses by the default Locale, so this locale lets a bundle
		// variant of that name apply; finally restores the old locale for later tests.
		Locale.setDefault(new Locale("samedomain"));
		try {
			assertTrue(get(HOST, "/index.html?ticket=unknown").contains(unknown));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void cookieTicketIsCheckedAtTheSsoServer() throws Exception {
		String ticket = sso("newTicket.do", "bob,127.0.0.1");
		// The ticket comes only in the cookie and is checked with the SSO server before the page
		// is served.
		String response = get(HOST, "/index.html", "Cookie: FAIRY-SSO-KEY=" + ticket);
		assertTrue(response, response.startsWith("HTTP/1.1 200"));
		assertTrue(get(HOST, "/index.html", sessionCookie(response)).startsWith("HTTP/1.1 200"));
		String unknown = get(HOST, "/index.html", "Cookie: FAIRY-SSO-KEY=unknown");
		// A rejected cookie ticket leads to login with no ticket appended, unlike the
		// query-parameter case.
		assertTrue(unknown, unknown.contains("Location: " + LOGIN + "\r\n"));
	}

	@Test
	public void stylesAndPicturesPassWithoutLogin() throws Exception {
		// no such files: the default servlet's 404 shows that the filter let them through
		assertTrue(get(HOST, "/site.css").startsWith("HTTP/1.1 404"));
		assertTrue(get(HOST, "/logo.png").startsWith("HTTP/1.1 404"));
	}

	@Test
	public void setCookieSetsTheTicketForTheRootDomainOrThisServer() throws Exception {
		// Host app.example.com gives the root domain with a leading dot.
		assertTrue(get("app.example.com", "/setCookie.sso?ticket=T1").contains("Set-Cookie: FAIRY-SSO-KEY=T1; Path=/; Domain=.example.com\r\n"));
		String byIp = get("127.0.0.1:8080", "/ssoSetCookie.sso?ticket=T1");
		assertTrue(byIp, byIp.contains("FAIRY-SSO-KEY=T1; Path=/; Domain=" + InetAddress.getLocalHost().getHostAddress() + "\r\n"));
		// When the request already carries an SSO cookie, setCookie.sso does not replace it with
		// T1.
		assertFalse(get("app.example.com", "/setCookie.sso?ticket=T1", "Cookie: FAIRY-SSO-KEY=T0").contains("FAIRY-SSO-KEY=T1"));
	}

	@Test
	public void hostsAndAddresses() {
		assertTrue(NetHelp.isIP("10.0.0.255"));
		// 256 is out of range for an octet.
		assertFalse(NetHelp.isIP("10.0.0.256"));
		assertFalse(NetHelp.isIP("app.example.com"));
		// The fake answers every call with localhost, so getServerName has no dot and comes back
		// whole.
		assertEquals("localhost", NetHelp.getDomainOrIP(fake(HttpServletRequest.class, (name, args) -> "localhost")));
	}

	@Test
	public void ssoServletAnswersTheLoginJson() throws Exception {
		// /sso.sso is guarded by the filter like any page
		String ticket = sso("newTicket.do", "carol,127.0.0.1");
		// jump_url contains an encoded quote, %22, which the JSON answer must escape; jumpUrl is
		// built from sso_server_url.
		String response = get(HOST, "/sso.sso?sso_server_url=localhost:8081&jump_url=http://a.example.com/?q=%22x", "Cookie: FAIRY-SSO-KEY=" + ticket);
		assertTrue(response, response.contains("{\"jumpUrlAll\":\"http://a.example.com/?q=\\\"x\","));
		assertTrue(response, response.contains("\"jumpUrl\":\"http://localhost:8081/index.do?service=\",\"ssoCode\":\"111111\"}"));
	}

	@Test
	public void localLoginGetsATicketSetsTheCookieAndStoresTheUser() throws Exception {
		Map<String, Object> attributes = new HashMap<>();
		List<Cookie> cookies = new ArrayList<>();
		// Records each setAttribute call as a map entry, so the test can read what was stored in
		// the session.
		HttpSession session = fake(HttpSession.class, (name, args) -> attributes.put((String) args[0], args[1]));
		// getSession gives the fake session, getServerName gives app.example.com, and every other
		// call, the remote address among them, gives 127.0.0.1.
		HttpServletRequest request = fake(HttpServletRequest.class, (name, args) -> name.equals("getSession") ? session : name.equals("getServerName") ? "app.example.com" : "127.0.0.1");
		// Every call on the response is taken to be addCookie, and its cookie is captured.
		HttpServletResponse response = fake(HttpServletResponse.class, (name, args) -> cookies.add((Cookie) args[0]));
		assertTrue(new ClientLocalLoginServiceImpl().optLocalLogin(request, response, "dave"));
		Cookie cookie = cookies.get(0);
		assertEquals(WebConstants.SSO_COOKIE_KEY, cookie.getName());
		assertEquals(".example.com", cookie.getDomain());
		assertEquals("dave", attributes.get(WebConstants.SESSION_DATA));
		// The cookie value must be a ticket that the SSO server issued: ticket.do answers
		// userId,ticket only for those.
		assertEquals("dave," + cookie.getValue(), sso("ticket.do", cookie.getValue() + ",127.0.0.1,127.0.0.1"));
		// An empty user id makes optLocalLogin return false, and the SSO server issues no ticket
		// for it.
		assertFalse(new ClientLocalLoginServiceImpl().optLocalLogin(request, response, ""));
	}
}
