/*
 * Jetty request with no channel or input, used to dispatch to a path inside the servlet context
 * and capture what it writes. It reports a fixed GET method, root context path and loopback remote
 * address. Each instance owns its own session, channel state and response, so output from one
 * dispatch stays in that request's response.
 */
package com.dorsalin.sb2.service.reports;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.net.URI;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.server.HttpChannelState;
import org.eclipse.jetty.server.Request;

class JettyRenderRequestMock extends Request {
    private final ServletContext context;
    private final JettyRenderResponseMock response;
    private final JettyRenderHttpSession session = new JettyRenderHttpSession();
    private final JettyRenderHttpChannelState httpChannelState = new JettyRenderHttpChannelState();

    public JettyRenderRequestMock(ServletContext context) {
        super(null, null);

        setHttpURI(HttpURI.build(URI.create("https://render.example")));
        setMethod("GET");

        this.context = context;
        response = new JettyRenderResponseMock();
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String path) {
        // Dispatching goes through the servlet context, so the target path is resolved by the
        // application's servlets and filters.
        return context.getRequestDispatcher(path);
    }

    @Override
    public String getContextPath() {
        return "/";
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    @Override
    public HttpSession getSession(boolean create) {
        return session;
    }

    @Override
    public HttpChannelState getHttpChannelState() {
        return httpChannelState;
    }

    @Override
    public String getRemoteAddr() {
        return "127.0.0.1";
    }

    @Override
    public JettyRenderResponseMock getResponse() {
        return response;
    }
}
