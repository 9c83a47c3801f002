/*
 * Renders a container report view to HTML outside any real HTTP request. It resolves the
 * "reports/one-standalone" view and renders it with the report under the model key "report". A
 * mock request and response bound to the servlet context receive the output, and the response's
 * content is then copied to the given stream.
 */
package com.dorsalin.sb2.service.reports;

import jakarta.inject.Inject;
import jakarta.servlet.ServletContext;

import java.io.OutputStream;
import java.util.Locale;

import org.springframework.stereotype.Service;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ViewResolver;

/**
 * Render report into stream as HTML
 */
@Service
class ReportRendererImpl implements ReportRenderer {

    private final ServletContext context;
    private final ViewResolver viewResolver;

    /**
     * Render report into stream as HTML
     */
    @Override
    public void renderHtml(ContainerReportView reportView, OutputStream output) throws Exception {
        // Resolved with the JVM default locale, since no request locale exists here.
        var view = viewResolver.resolveViewName("reports/one-standalone", Locale.getDefault());
        if (view == null) {
            throw new IllegalStateException("No view 'reports/one-standalone'. Please create one");
        }

        // The mock supplies both the request and the response that collects what the view writes;
        // writeContent runs only after render returns.
        var jspRequest = new JettyRenderRequestMock(context);
        var jspResponse = jspRequest.getResponse();

        var modelMap = new ModelMap();
        modelMap.addAttribute("report", reportView);
        view.render(modelMap, jspRequest, jspResponse);

        jspResponse.writeContent(output);
    }

    @Inject
    public ReportRendererImpl(
            final ServletContext context,
            final ViewResolver viewResolver) {
        this.context = context;
        this.viewResolver = viewResolver;
    }
}
