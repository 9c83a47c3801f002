/*
 * Jetty session that stays resident, with a random id prefixed "mock-", empty path and host, and
 * zero timestamps, registered with one SessionHandler shared by all instances.
 */
package com.dorsalin.sb2.service.reports;

import java.util.UUID;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionData;
import org.eclipse.jetty.server.session.SessionHandler;

class JettyRenderHttpSession extends Session {
    private static final SessionHandler sessionHandler = new SessionHandler();

    public JettyRenderHttpSession() {
        super(sessionHandler, new SessionData("mock-" + UUID.randomUUID().toString(), "", "", 0L, 0L, 0L, 0L));
        setResident(true);
    }
}
