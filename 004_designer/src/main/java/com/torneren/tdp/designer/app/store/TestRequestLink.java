/*
 * Joins a test request to a linked id through a row whose primary key is the pair of both ids, so
 * each pair can be stored only once.
 */
package com.torneren.tdp.designer.app.store;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;

import java.io.Serializable;
import java.util.UUID;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "dsg_test_request_link")
@IdClass(TestRequestLink.Key.class)
@Audited
public class TestRequestLink {
    public record Key(UUID requestId, UUID linkId) implements Serializable {
    }

    @Id
    @Column(name = "request_id", nullable = false)
    private UUID requestId;
    @Id
    @Column(name = "link_id", nullable = false)
    private UUID linkId;

    protected TestRequestLink() {
    }

    public TestRequestLink(UUID requestId, UUID linkId) {
        this.requestId = requestId;
        this.linkId = linkId;
    }

    public UUID getLinkId() {
        return linkId;
    }
}
