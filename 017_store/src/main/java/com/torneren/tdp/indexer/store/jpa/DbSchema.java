/*
 * Schema entity, stored as a joined row in ind_db_schema with kind SCHEMA and no extra columns;
 * its constructor passes a null parent, making schemas the containment roots.
 */
package com.torneren.tdp.indexer.store.jpa;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;

import java.util.UUID;

import org.hibernate.envers.Audited;

@Entity
@Table(name = "ind_db_schema")
@DiscriminatorValue("SCHEMA")
@PrimaryKeyJoinColumn(name = "id")
@Audited
public class DbSchema extends DbObject {

    protected DbSchema() {
    }

    public DbSchema(UUID id, UUID sourceId, UUID firstSeenRun) {
        super(id, sourceId, null, firstSeenRun);
    }
}
