/*
 * Enables STOMP over WebSocket at WEB_SOCKET_URL, with an in-memory broker for /topic/ and /queue/
 * destinations and /app/ as the prefix routed to application handlers. The inbound and outbound
 * client channels each run on a single thread, and publish order is preserved, so messages reach a
 * client in the order they were sent.
 */
package com.dorsalin.sb2.boot;

import jakarta.inject.Inject;

import org.springframework.context.annotation.Bean;
import org.springframework.messaging.simp.config.ChannelRegistration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

@EnableWebSocketMessageBroker
public class ApplicationWebSockets implements WebSocketMessageBrokerConfigurer {

    public static final String WEB_SOCKET_URL = "/websockets";

    @Inject
    private ThreadPoolTaskScheduler websocketScheduler;

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // The handshake accepts any origin pattern.
        registry.addEndpoint(WEB_SOCKET_URL).setAllowedOriginPatterns("*");
    }

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        registry
                .enableSimpleBroker("/topic/", "/queue/")
                .setTaskScheduler(websocketScheduler);

        registry.setApplicationDestinationPrefixes("/app/");
        registry.setPreservePublishOrder(true);
    }

    @Override
    public void configureClientInboundChannel(ChannelRegistration registration) {
        registration
                .taskExecutor()
                .maxPoolSize(1)
                .corePoolSize(1);
    }

    @Override
    public void configureClientOutboundChannel(ChannelRegistration registration) {
        registration
                .taskExecutor()
                .maxPoolSize(1)
                .corePoolSize(1);
    }

    // Static, so the scheduler bean does not need an instance of this configuration
    @Bean
    public static ThreadPoolTaskScheduler websocketScheduler() {
        return new ThreadPoolTaskScheduler();
    }
}
