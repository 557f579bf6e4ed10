/*
 * Spring configuration that imports the store configuration, binds four settings classes and
 * defines three beans. The source connections are built on the source secrets, so Spring creates
 * the secrets first.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.indexer.store.StoreConfiguration;
import com.torneren.tdp.jdbc.PasswordSeal;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/** Wires the scanners, source secrets and source connections. */
@Configuration(proxyBeanMethods = false)
@Import(StoreConfiguration.class)
@EnableConfigurationProperties({ScanSettings.class, ProfileSettings.class, RelationshipSettings.class,
	SourceSecretSettings.class})
public class CatalogConfiguration {

	@Bean
	Scanners scanners() {
		return Scanners.load();
	}

	@Bean
	SourceSecrets sourceSecrets(SourceSecretSettings settings,
			@Value("${tdp.source-secrets.password-key:}") String passwordKey) {
		// A blank password key, which is the default when the property is absent, builds
		// SourceSecrets with a null seal. Any other key builds a PasswordSeal from it.
		return new SourceSecrets(settings, passwordKey.isBlank() ? null : new PasswordSeal(passwordKey));
	}

	@Bean
	SourceConnections sourceConnections(SourceSecrets secrets) {
		return new SourceConnections(secrets);
	}

}
