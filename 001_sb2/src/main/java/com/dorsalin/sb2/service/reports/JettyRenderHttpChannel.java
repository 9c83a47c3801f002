/*
 * Jetty HTTP channel that never asks for or produces request body content, reports no end of
 * input, and reports every failure as not handled by returning false.
 */
package com.dorsalin.sb2.service.reports;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpChannel;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpInput;
import org.eclipse.jetty.server.HttpTransport;

class JettyRenderHttpChannel extends HttpChannel {
    public JettyRenderHttpChannel(Connector connector, HttpConfiguration configuration, EndPoint endPoint, HttpTransport transport) {
        super(connector, configuration, endPoint, transport);
    }

    @Override
    public boolean needContent() {
        return false;
    }

    @Override
    public HttpInput.Content produceContent() {
        return null;
    }

    @Override
    public boolean failAllContent(Throwable failure) {
        return false;
    }

    @Override
    public boolean failed(Throwable failure) {
        return false;
    }

    @Override
    protected boolean eof() {
        return false;
    }
}
