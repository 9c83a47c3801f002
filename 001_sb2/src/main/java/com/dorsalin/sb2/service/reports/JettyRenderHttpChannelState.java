/*
 * Jetty channel state created without a channel that always reports itself as asynchronous.
 */
package com.dorsalin.sb2.service.reports;

import org.eclipse.jetty.server.HttpChannelState;

class JettyRenderHttpChannelState extends HttpChannelState {
    public JettyRenderHttpChannelState() {
        super(null);
    }

    @Override
    public boolean isAsync() {
        return true;
    }
}
