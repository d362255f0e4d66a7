/*
 * Wraps an HTTP request as an ActionInput, delegating all request methods to the wrapped request.
 */
package com.norvovan.connector.servlet;

import com.norvovan.connector.ActionInput;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestListener extends HttpServletRequestWrapper implements ActionInput {

    public RequestListener(HttpServletRequest request) {
        super(request);
    }
}
