/*
 * Adapts a ByteArrayOutputStream to the servlet output stream API, so a rendered response is
 * captured in memory.
 */
package com.dorsalin.sb2.service.reports;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.ByteArrayOutputStream;

/**
 * Servlet output stream of {@link JettyRenderResponseMock}, writing into its memory buffer.
 */
class JettyRenderServletOutputStream extends ServletOutputStream {
    private final ByteArrayOutputStream out;

    JettyRenderServletOutputStream(ByteArrayOutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b) {
        // Both write overloads go straight to the buffer.
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        out.write(b, off, len);
    }

    @Override
    public boolean isReady() {
        // Writing to memory never has to wait, so the stream reports ready every time.
        return true;
    }

    /**
     * No listener is kept; with isReady always true, writes complete at once.
     */
    @Override
    public void setWriteListener(WriteListener writeListener) {
    }
}
