/*
 * Starts the application: main hands ApplicationEntry to SpringApplication, which builds the
 * context from the classes listed in @Import plus the controllers found by scanning. This class
 * adds the JSP view resolver that turns view names into pages.
 */
package com.dorsalin.sb2.boot;

import com.dorsalin.sb2.support.JstlViewWithCheck;

import org.springframework.boot.SpringApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.web.servlet.view.InternalResourceViewResolver;

/**
 * Beans outside the controllers package come from the imported classes, since the scan covers that
 * one package.
 */
@Configuration
@Import({ApplicationDatabase.class, ApplicationLogic.class, ApplicationSecurity.class, ApplicationWebSockets.class,
        ApplicationProperties.class})
@ComponentScan({"com.dorsalin.sb2.controllers"})
public class ApplicationEntry {

    public static void main(String[] args) {
        SpringApplication.run(ApplicationEntry.class, args);
    }

    /**
     * JSP views under /WEB-INF/jsp/; each page gets "h" from JstlViewWithCheck. Primary, so that a
     * ViewResolver injected by type (ReportRendererImpl) is this one.
     */
    @Bean
    @Primary
    public InternalResourceViewResolver jspViewResolver() {
        var resolver = new InternalResourceViewResolver("/WEB-INF/jsp/", ".jsp");
        resolver.setViewClass(JstlViewWithCheck.class);
        return resolver;
    }
}
