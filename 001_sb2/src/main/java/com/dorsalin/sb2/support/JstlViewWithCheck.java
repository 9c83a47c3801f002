/*
 * JSP view that reports a missing template as absent and gives every page an "h" helper.
 * checkResource lets a view resolver move on when the JSP is not in the servlet context.
 * renderMergedOutputModel builds the helper from the message source, build properties and system
 * properties beans, then hands over to normal JSTL rendering.
 */
package com.dorsalin.sb2.support;

import com.dorsalin.sb2.boot.ApplicationProperties;
import com.dorsalin.sb2.service.SystemPropertiesService;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Locale;
import java.util.Map;

import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.web.servlet.view.JstlView;

public class JstlViewWithCheck extends JstlView {
	
	public boolean checkResource(Locale locale) throws Exception {
		

        final ServletContext sc = getServletContext();
        
        // Returns false when there is no servlet context or nothing exists at the view URL, so the
        // resolver can treat the view as not found.
        return sc != null && sc.getResource(getUrl()) != null;
        
    }

	@Override
	protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		ApplicationContext ac = getApplicationContext();
		
		// Without an application context no helper is added and the JSP renders without "h".
		if(ac != null) {
			
			MessageSource messageSource = ac.getBean(MessageSource.class);
			
			ApplicationProperties.Build applicationBuild = ac.getBean(ApplicationProperties.Build.class);
			SystemPropertiesService systemPropertiesService = ac.getBean(SystemPropertiesService.class);
			model.put("h", new JstlTool(messageSource, response.getLocale(), applicationBuild, systemPropertiesService.getProperties()));
		
		}
		
		// Runs after the put so that "h" reaches the JSP along with the other model entries.
		super.renderMergedOutputModel(model, request, response);
		
	}

}
