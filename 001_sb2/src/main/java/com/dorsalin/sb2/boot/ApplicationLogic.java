/*
 * Scans the service package for components and defines the shared beans they inject: a scheduled
 * thread pool, the JsonTool object mapper, a REST client, a real-time TimeProvider and an event
 * multicaster.
 */
package com.dorsalin.sb2.boot;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dorsalin.sb2.service.timeprovider.RealTimeProvider;
import com.dorsalin.sb2.service.timeprovider.TimeProvider;
import com.dorsalin.sb2.support.JsonTool;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.event.ApplicationEventMulticaster;
import org.springframework.context.event.SimpleApplicationEventMulticaster;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

@ComponentScan({"com.dorsalin.sb2.service"})
public class ApplicationLogic {

    // Spring calls shutdown when the context closes, so the pool threads stop with the
    // application.
    @Bean(destroyMethod = "shutdown")
    public ScheduledExecutorService executorService() {
        return Executors.newScheduledThreadPool(42);
    }

    @Bean
    public ObjectMapper objectMapper() {
        return JsonTool.newMapper();
    }

    @Bean
    public ApplicationEventMulticaster applicationEventMulticaster() {
        SimpleApplicationEventMulticaster eventMulticaster = new SimpleApplicationEventMulticaster();
        // With a task executor set, listeners receive events on separate threads, not on the
        // publisher's thread; SimpleAsyncTaskExecutor starts a new thread for each task.
        eventMulticaster.setTaskExecutor(new SimpleAsyncTaskExecutor());
        return eventMulticaster;
    }

    @Bean
    public RestOperations restOperations() {
        return new RestTemplate();
    }

    @Bean
    public TimeProvider timeProvider() {
        return new RealTimeProvider();
    }
}
