/*
 * Names the kinds of audited event; AuditStore stores each constant's name() as the action text
 * and filters listings by that same name.
 */
package com.torneren.tdp.indexer.store;

public enum AuditAction {
    SOURCE_REGISTERED, SOURCE_CHANGED, SOURCE_DELETED,
    SCAN_STARTED, RUN_CONFIRMED, RUN_RESUMED, RUN_CANCELLED,
    SCHEMA_CHECK_STARTED, SCHEMA_CHECK_CANCELLED,
    LINK_TESTED, RUN_PUBLISHED, RETENTION_APPLIED, VALUES_READ,
    CUSTOM_DOMAIN_CREATED, CUSTOM_DOMAIN_CHANGED, ACCESS_DENIED, DEV_MODE
}
