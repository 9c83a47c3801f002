/*
 * Jetty response that keeps all output in memory until writeContent copies it out. The writer and
 * the servlet output stream both write into the same byte buffer. It never reports itself
 * committed, so resets and forwards stay allowed, and included does nothing.
 */
package com.dorsalin.sb2.service.reports;

import jakarta.servlet.ServletOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.eclipse.jetty.server.Response;

class JettyRenderResponseMock extends Response {
    private final ByteArrayOutputStream out;
    private final PrintWriter outWriter;
    private final JettyRenderServletOutputStream servletOutputStream;

    public JettyRenderResponseMock() {
        super(null, null);

        out = new ByteArrayOutputStream();
        // The writer encodes text with the platform default charset into the shared buffer.
        outWriter = new PrintWriter(out);
        servletOutputStream = new JettyRenderServletOutputStream(out);
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public void included() {
        // nothing
    }

    @Override
    public PrintWriter getWriter() {
        return outWriter;
    }

    @Override
    public ServletOutputStream getOutputStream() {
        return servletOutputStream;
    }

    /**
     * Read by the response wrappers of the filters the forward passes (Spring Security); there is no
     * output channel to ask.
     */
    @Override
    public int getBufferSize() {
        return 0;
    }

    @Override
    public void resetBuffer() {
        // Clears everything written so far through either the stream or the writer.
        out.reset();
    }

    /**
     * The writer is flushed first because it may still hold text not yet pushed into the buffer;
     * without it the copied output could be cut short.
     */
    public void writeContent(OutputStream output) throws IOException {
        outWriter.flush();
        out.writeTo(output);
    }
}
