/*
 * Serves the custom-domain endpoints declared by CustomDomainsApi by handing each one to the
 * injected CustomDomains service and turning the returned records into CustomDomainViews shapes.
 * Creating and changing pass along the caller from Actors.current(). Testing instead reads the
 * security context to decide whether upstream detail may be shown.
 */
package com.torneren.tdp.indexer.app.api;

import com.torneren.tdp.indexer.app.core.CustomDomains;
import com.torneren.tdp.indexer.store.CustomDomainRecord;
import com.torneren.tdp.shared.security.TdpRoles;

import java.net.URI;
import java.util.List;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RestController;

@RestController
@ConditionalOnWebApplication
class CustomDomainsController implements CustomDomainsApi {
    /**
     * Each endpoint method below goes through this single collaborator.
     */
    private final CustomDomains domains;

    CustomDomainsController(CustomDomains domains) {
        this.domains = domains;
    }

    @Override
    public List<CustomDomainViews.CustomDomain> listCustomDomains() {
        return domains.list().stream().map(CustomDomainViews.CustomDomain::of).toList();
    }

    @Override
    public ResponseEntity<CustomDomainViews.CustomDomain> createCustomDomain(CustomDomainViews.CustomDomainRequest request) {
        // The new record's id builds the Location header below, so the 201 response points at
        // /api/v1/custom-domains/{id}.
        CustomDomainRecord created = domains.create(request.code(), request.fields(), Actors.current());
        return ResponseEntity.status(HttpStatus.CREATED)
            .location(URI.create("/api/v1/custom-domains/" + created.id()))
            .body(CustomDomainViews.CustomDomain.of(created));
    }

    @Override
    public CustomDomainViews.CustomDomain updateCustomDomain(UUID domainId, CustomDomainViews.CustomDomainChange change) {
        // The expectedVersion from the request goes to change untouched; this controller makes no
        // version comparison itself.
        return CustomDomainViews.CustomDomain.of(domains.change(domainId, change.fields(), change.expectedVersion(), Actors.current()));
    }

    @Override
    public CustomDomainViews.CustomDomainTestResult testCustomDomain(CustomDomainViews.CustomDomainTest test) {
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        // revealUpstream is true only when TdpRoles.has reports the ValueReader role for the
        // current authentication; the second argument to test is always null here.
        var revealUpstream = TdpRoles.has(authentication, "ValueReader");
        return CustomDomainViews.CustomDomainTestResult.of(domains.test(test.sourceId(), null, test.fields(), revealUpstream));
    }
}
