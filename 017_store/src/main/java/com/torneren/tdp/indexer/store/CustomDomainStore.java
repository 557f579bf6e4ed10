/*
 * Manages custom domain configuration: listing, creating and changing domains through the
 * repository, and listing a source's stored columns with a native query. create rejects a
 * duplicate code or a full set of domains before inserting. change loads the domain through the
 * repository's lock method, checks the caller's expected version, and applies and audits only when
 * some field differs. Both writes flush before recording an audit entry whose details carry the
 * code, version, status and any changed field names, then map the entity to a CustomDomainRecord.
 */
package com.torneren.tdp.indexer.store;

import com.torneren.tdp.indexer.store.jpa.CustomDomain;
import com.torneren.tdp.indexer.store.jpa.CustomDomainRepository;
import com.torneren.tdp.indexer.store.jpa.SourceRepository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Tuple;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Custom domain configuration. */
@Service
@Transactional
public class CustomDomainStore {

	/** Upper bound on the number of custom domains. */
	public static final int MAX_DOMAINS = 200;

	private final CustomDomainRepository domains;

	/**
	 * Used only in columns, to tell a missing source apart from one with no columns.
	 */
	private final SourceRepository sources;

	private final AuditStore audit;

	private final EntityManager em;

	CustomDomainStore(CustomDomainRepository domains, SourceRepository sources, AuditStore audit,
			EntityManager em) {
		this.domains = domains;
		this.sources = sources;
		this.audit = audit;
		this.em = em;
	}

	/** Domains in code order. */
	@Transactional(readOnly = true)
	public List<CustomDomainRecord> list() {
		return domains.findAllByOrderByCodeAsc().stream().map(CustomDomainStore::map).toList();
	}

	/** Active domains only, in code order. */
	@Transactional(readOnly = true)
	public List<CustomDomainRecord> active() {
		return domains.findAllByStatusOrderByCodeAsc("ACTIVE")
			.stream()
			.map(CustomDomainStore::map)
			.toList();
	}

	/** Creates a custom domain.
	 * @throws StoreException DUPLICATE_CODE or TOO_MANY_DOMAINS */
	public CustomDomainRecord create(String code, Fields fields, String actor) {
		// A duplicate code is checked before the count limit, so with 200 domains a repeated code
		// still yields DUPLICATE_CODE.
		if (domains.findByCode(code).isPresent()) {
			throw new StoreException("DUPLICATE_CODE", "A custom domain with this code exists");
		}
		if (domains.count() >= MAX_DOMAINS) {
			throw new StoreException("TOO_MANY_DOMAINS", "At most " + MAX_DOMAINS + " custom domains exist");
		}
		var domain = new CustomDomain(code, actor);
		apply(domain, fields, actor);
		// saveAndFlush writes the insert now and returns the saved entity, whose id feeds the
		// audit entry and the returned record.
		domain = domains.saveAndFlush(domain);
		audit.record(actor, AuditAction.CUSTOM_DOMAIN_CREATED, "CUSTOM_DOMAIN", domain.getId(), null,
				details(domain, List.of()));
		return map(domain);
	}

	/** Changes a domain; an unchanged save returns the record without applying or auditing.
	 * @throws StoreException NOT_FOUND or VERSION_CONFLICT */
	public CustomDomainRecord change(UUID id, Fields fields, long expectedVersion, String actor) {
		// The check compares against the version the caller last read; on a mismatch it throws
		// before anything is applied.
		var domain = domains.lock(id).orElseThrow(() -> new StoreException("NOT_FOUND", "Custom domain not found"));
		if (domain.getVersion() != expectedVersion) {
			throw new StoreException("VERSION_CONFLICT", "The custom domain changed; read it again");
		}
		var changed = changed(domain, fields);
		if (changed.isEmpty()) {
			return map(domain);
		}
		apply(domain, fields, actor);
		// Flushing before auditing writes the update first, so the audit details are read from the
		// entity after the change.
		domains.flush();
		audit.record(actor, AuditAction.CUSTOM_DOMAIN_CHANGED, "CUSTOM_DOMAIN", domain.getId(), null,
				details(domain, changed));
		return map(domain);
	}

	/** Stored columns of a source, ordered by schema, table and column name. */
	@SuppressWarnings("unchecked")
	@Transactional(readOnly = true)
	public List<ColumnName> columns(UUID sourceId, int limit) {
		// A missing source throws NOT_FOUND, while an existing source with no columns returns an
		// empty list.
		if (!sources.existsById(sourceId)) {
			throw new StoreException("NOT_FOUND", "Source not found");
		}
		// Reads current object rows rather than audit rows. Only REMOVED columns and tables are
		// dropped; the schema row's lifecycle is not filtered. setMaxResults caps the result at
		// limit rows after ordering by schema, table and column name.
		List<Tuple> rows = em
			.createNativeQuery(
					"""
							select c.id as column_id, t.id as table_id, s.name as schema_name,
							       t.name as table_name, c.name as column_name
							from ind_db_object c
							join ind_db_object t on t.id = c.parent_id
							join ind_db_object s on s.id = t.parent_id
							where c.source_id = :source and c.kind = 'COLUMN' and t.kind = 'TABLE'
							  and c.lifecycle <> 'REMOVED' and t.lifecycle <> 'REMOVED'
							order by s.name, t.name, c.name
							""",
					Tuple.class)
			.setParameter("source", sourceId)
			.setMaxResults(limit)
			.getResultList();
		return NativeRow.of(rows)
			.stream()
			.map(r -> new ColumnName(r.uuid("column_id"), r.uuid("table_id"),
					r.str("schema_name"), r.str("table_name"), r.str("column_name")))
			.toList();
	}

	private static void apply(CustomDomain domain, Fields fields, String actor) {
		domain.change(fields.name(), fields.columnPattern(), fields.tablePattern(),
				fields.valuePattern(), fields.minMatchRate(), fields.status(), actor);
	}

	/**
	 * Collects the names of edited fields that differ from the stored values; change uses the list
	 * both to skip saves where nothing differs and as the changed entry in the audit details.
	 */
	private static List<String> changed(CustomDomain domain, Fields fields) {
		var changed = new ArrayList<String>();
		if (!Objects.equals(domain.getName(), fields.name())) {
			changed.add("name");
		}
		if (!Objects.equals(domain.getColumnPattern(), fields.columnPattern())) {
			changed.add("columnPattern");
		}
		if (!Objects.equals(domain.getTablePattern(), fields.tablePattern())) {
			changed.add("tablePattern");
		}
		if (!Objects.equals(domain.getValuePattern(), fields.valuePattern())) {
			changed.add("valuePattern");
		}
		// compareTo ignores scale, so a stored 0.5 and a submitted 0.50 count as unchanged, which
		// BigDecimal.equals would not.
		if (domain.getMinMatchRate().compareTo(fields.minMatchRate()) != 0) {
			changed.add("minMatchRate");
		}
		if (!Objects.equals(domain.getStatus(), fields.status())) {
			changed.add("status");
		}
		return changed;
	}

	/**
	 * LinkedHashMap keeps the keys in insertion order; the changed key is omitted when the list is
	 * empty, as it is on create.
	 */
	private static Map<String, Object> details(CustomDomain domain, List<String> changed) {
		var details = new LinkedHashMap<String, Object>();
		details.put("code", domain.getCode());
		details.put("version", domain.getVersion());
		details.put("status", domain.getStatus());
		if (!changed.isEmpty()) {
			details.put("changed", changed);
		}
		return details;
	}

	private static CustomDomainRecord map(CustomDomain d) {
		return new CustomDomainRecord(d.getId(), d.getCode(), d.getName(), d.getColumnPattern(),
				d.getTablePattern(), d.getValuePattern(), d.getMinMatchRate(), d.getStatus(),
				d.getVersion(), d.getCreatedAt(), d.getUpdatedAt(), d.getUpdatedBy());
	}

	/** Editable domain fields. */
	public record Fields(String name, String columnPattern, String tablePattern, String valuePattern,
			BigDecimal minMatchRate, String status) {
	}

	/** A column with its table and schema names. */
	public record ColumnName(UUID columnId, UUID tableId, String schema, String table, String column) {
	}

}
