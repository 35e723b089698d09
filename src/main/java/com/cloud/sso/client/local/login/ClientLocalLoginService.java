/*
 * Declares one contract for logging a user in locally: it takes the current request, the response
 * and a user id, and reports success as a boolean.
 */
package com.cloud.sso.client.local.login;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 登录接口
 */
public interface ClientLocalLoginService {
    boolean optLocalLogin(HttpServletRequest request , HttpServletResponse response,
                       String userId);
}
