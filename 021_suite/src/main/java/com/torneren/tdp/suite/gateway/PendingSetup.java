/*
 * When tdp.setup.waiting is true, installs a security chain that opens only the setup, health,
 * login and error paths. It answers 503 for every other request, both unauthenticated and denied.
 * It also serves fixed health and login answers, so the browser is sent to the setup guide.
 */
package com.torneren.tdp.suite.gateway;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.bind.annotation.RestController;

/**
 * Security and status endpoints while setup is waiting.
 *
 * <p>Only the setup, health, login and error paths are open; every other request answers 503.</p>
 */
@Configuration
@ConditionalOnProperty(name = "tdp.setup.waiting", havingValue = "true")
public class PendingSetup {

    /**
     * CSRF still guards browser setup calls; only an operator setup request, as judged by
     * SetupController.operatorRequest, skips it.
     */
    @Bean
    SecurityFilterChain pendingSecurity(HttpSecurity http) throws Exception {
        return http
                .csrf(c -> c.ignoringRequestMatchers(SetupController::operatorRequest))
                .requestCache(c -> c.disable())
                .authorizeHttpRequests(a -> a
                        .requestMatchers("/api/v1/setup", "/api/v1/setup/**", "/api/v1/health",
                                "/api/v1/login", "/error")
                        .permitAll()
                        .anyRequest().denyAll())
                .exceptionHandling(e -> e
                        .authenticationEntryPoint((req, resp, ex) -> resp.setStatus(503))
                        .accessDeniedHandler((req, resp, ex) -> resp.setStatus(503)))
                .build();
    }

    /**
     * Answers the StartupStatus endpoints with constants, as no login issuer or live services are
     * consulted while setup waits.
     */
    @RestController
    @ConditionalOnProperty(name = "tdp.setup.waiting", havingValue = "true")
    static class Status implements SetupApi.StartupStatus {

        @Override
        public GatewayApi.Status health() {
            return new GatewayApi.Status("UP", "0.3.0", "production");
        }

        @Override
        public LoginApi.Settings login() {
            // SETUP carries no sign-in URL, only the setup guide path.
            return new LoginApi.Settings(LoginApi.Method.SETUP, null, "/setup");
        }
    }
}
