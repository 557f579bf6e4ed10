/*
 * Serves system status once sign-in is configured: every caller gets the runtime snapshot, and
 * admins who ask for history also get recent service events from the setup store. The setup
 * controller is looked up per request because it exists only when its own database property is
 * set. When it is absent or reading events fails, the response carries no history instead of an
 * error.
 */
package com.torneren.tdp.suite.gateway;

import com.torneren.tdp.shared.security.TdpRoles;
import com.torneren.tdp.suite.RuntimeStatus;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnProperty(name = "tdp.login.issuer")
final class SystemStatusController implements SystemStatusApi {
    private static final Logger LOG = LoggerFactory.getLogger(SystemStatusController.class);
    private final Path directory;
    private final ObjectProvider<SetupController> setup;

    SystemStatusController(@Value("${tdp.system.status.directory:}") String configuredDirectory,
                           ObjectProvider<SetupController> setupController) {
        // A blank or unset tdp.system.status.directory becomes null, which is passed as is to
        // RuntimeStatus.read.
        directory = configuredDirectory.isBlank() ? null : Path.of(configuredDirectory);
        setup = setupController;
    }

    @Override
    public SystemStatus systemStatus(boolean history) {
        var snapshot = RuntimeStatus.read(directory);
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        // Both conditions are needed; a non-admin asking for history gets historyAvailable false
        // with no error.
        if (history && TdpRoles.has(auth, "Admin")) {
            var gateway = setup.getIfAvailable();
            // getIfAvailable returns null when no SetupController bean exists, which happens
            // whenever the setup database URL is not configured.
            if (gateway != null) try {
                var events = gateway.store().recentServiceEvents().stream()
                    .map(event -> new Event(event.id.toString(), event.kind, event.occurredAt,
                        event.service, event.reason, event.exitCode, event.attempt)).toList();
                return new SystemStatus(snapshot.checkedAt(), snapshot.services(), true, events);
            } catch (RuntimeException failure) {
                // Logs only the exception type, not its message, then falls through to the
                // response without history, still using the snapshot already read.
                LOG.warn("event=service_history_read_failed type={}", failure.getClass().getSimpleName());
            }
        }
        return new SystemStatus(snapshot.checkedAt(), snapshot.services(), false, List.of());
    }
}
