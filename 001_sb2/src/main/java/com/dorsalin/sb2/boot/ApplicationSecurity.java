/*
 * Enables method-level security annotations (pre/post, @Secured, JSR-250) and builds the web
 * filter chain. Static resources, top-level paths, /op, favicon, SVG content and the WebSocket
 * endpoint are open; every other request needs a login. Login is form-based at /login, and CSRF
 * protection uses the defaults. Unauthenticated requests whose Accept header is JSON get 403, and
 * all others are redirected to the login page.
 */
package com.dorsalin.sb2.boot;

import static org.springframework.security.web.util.matcher.AntPathRequestMatcher.antMatcher;

import jakarta.servlet.DispatcherType;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.DelegatingAuthenticationEntryPoint;
import org.springframework.security.web.authentication.Http403ForbiddenEntryPoint;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.security.web.util.matcher.RequestHeaderRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

@EnableWebSecurity
@EnableGlobalMethodSecurity(
        prePostEnabled = true,
        securedEnabled = true,
        jsr250Enabled = true)
public class ApplicationSecurity {

    private static final String LOGIN_PAGE = "/login";

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt with strength 10; each hash stores its own cost, so changing this affects only
        // new hashes, and existing ones still verify.
        return new BCryptPasswordEncoder(10);
    }

    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        http.authorizeHttpRequests(auth -> auth
                // Forwards to the JSP views and error dispatches carry no rules of their own.
                .dispatcherTypeMatchers(DispatcherType.FORWARD, DispatcherType.INCLUDE, DispatcherType.ERROR).permitAll()
                .requestMatchers(antMatcher("/static/**"), antMatcher("/*"), antMatcher("/op/**"), antMatcher("/favicon/**"),
                        antMatcher("/content/*.svg"), antMatcher(ApplicationWebSockets.WEB_SOCKET_URL)).permitAll()
                .anyRequest().authenticated());

        http.csrf(Customizer.withDefaults());

        http.formLogin(form -> form
                .loginPage(LOGIN_PAGE)
                .defaultSuccessUrl("/"));

        http.logout(logout -> logout
                .logoutSuccessUrl("/"));

        http.exceptionHandling(exception -> exception
                .authenticationEntryPoint(return403ForRestRequests()));

        return http.build();
    }

    private AuthenticationEntryPoint return403ForRestRequests() {
        // The LinkedHashMap keeps insertion order, and the delegating entry point tries the
        // matchers in that order.
        LinkedHashMap<RequestMatcher, AuthenticationEntryPoint> entryPointMap = new LinkedHashMap<>();

        // The Accept value is compared exactly, so a header that lists several types does not
        // match and falls through to the login redirect.
        entryPointMap.put(
                new RequestHeaderRequestMatcher("Accept", MediaType.APPLICATION_JSON_VALUE),
                new Http403ForbiddenEntryPoint());

        DelegatingAuthenticationEntryPoint authEntryPoint =
                new DelegatingAuthenticationEntryPoint(entryPointMap);

        authEntryPoint.setDefaultEntryPoint(new LoginUrlAuthenticationEntryPoint(LOGIN_PAGE));

        return authEntryPoint;
    }

}
