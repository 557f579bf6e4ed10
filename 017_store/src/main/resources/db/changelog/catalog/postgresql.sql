create sequence ind_metric_step_seq start with 1 increment by 50;

create table ind_audit_event (
    occurred_at timestamp(6) with time zone not null,
    details_value_id uuid not null unique,
    id uuid not null,
    object_id uuid,
    run_id uuid,
    action varchar(255) not null,
    actor varchar(255) not null,
    actor_issuer varchar(255),
    object_type varchar(255),
    primary key (id)
);

create table ind_audit_value_owner (
    event_id uuid not null,
    value_id uuid not null,
    primary key (value_id)
);

create table ind_custom_domain (
    min_match_rate numeric(4,3) not null,
    created_at timestamp(6) with time zone not null,
    updated_at timestamp(6) with time zone not null,
    version bigint not null,
    id uuid not null,
    column_pattern varchar(500),
    table_pattern varchar(500),
    value_pattern varchar(500),
    code varchar(255) not null unique,
    created_by varchar(255),
    name varchar(255) not null,
    status varchar(255) not null,
    updated_by varchar(255),
    primary key (id)
);

create table ind_db_column (
    is_hidden boolean not null,
    is_identity boolean not null,
    numeric_precision integer,
    numeric_scale integer,
    ordinal_position integer not null,
    byte_length bigint,
    char_length bigint,
    id uuid not null,
    sequence_id uuid,
    identity_generation varchar(30),
    value_type varchar(30) not null,
    charset varchar(255),
    collation_name varchar(255),
    length_semantics varchar(255),
    nullable_state varchar(255) not null,
    sequence_name varchar(255),
    sequence_schema varchar(255),
    type_family varchar(255) not null,
    default_expr text,
    generated_expr text,
    logical_type text not null,
    native_type text not null,
    primary key (id)
);

create table ind_db_column_aud (
    is_hidden boolean,
    is_identity boolean,
    numeric_precision integer,
    numeric_scale integer,
    ordinal_position integer,
    byte_length bigint,
    char_length bigint,
    rev bigint not null,
    id uuid not null,
    sequence_id uuid,
    identity_generation varchar(30),
    value_type varchar(30),
    charset varchar(255),
    collation_name varchar(255),
    length_semantics varchar(255),
    nullable_state varchar(255),
    sequence_name varchar(255),
    sequence_schema varchar(255),
    type_family varchar(255),
    default_expr text,
    generated_expr text,
    logical_type text,
    native_type text,
    primary key (rev, id)
);

create table ind_db_constraint (
    check_expr_complete boolean,
    enforced boolean not null,
    is_deferrable boolean not null,
    system_named boolean not null,
    validated boolean not null,
    id uuid not null,
    referenced_key_id uuid,
    constraint_type varchar(255) not null,
    on_delete varchar(255),
    on_update varchar(255),
    origin varchar(255) not null,
    referenced_schema varchar(255),
    referenced_table varchar(255),
    check_expr text,
    primary key (id)
);

create table ind_db_constraint_aud (
    check_expr_complete boolean,
    enforced boolean,
    is_deferrable boolean,
    system_named boolean,
    validated boolean,
    rev bigint not null,
    id uuid not null,
    referenced_key_id uuid,
    constraint_type varchar(255),
    on_delete varchar(255),
    on_update varchar(255),
    origin varchar(255),
    referenced_schema varchar(255),
    referenced_table varchar(255),
    check_expr text,
    primary key (rev, id)
);

create table ind_db_constraint_column (
    member_present boolean not null,
    position integer not null check ((position>=1)),
    column_id uuid,
    constraint_id uuid not null,
    referenced_column_id uuid,
    referenced_column_name varchar(255),
    primary key (position, constraint_id)
);

create table ind_db_constraint_column_aud (
    member_present boolean,
    position integer not null,
    revtype smallint not null,
    rev bigint not null,
    revend bigint,
    column_id uuid,
    constraint_id uuid not null,
    referenced_column_id uuid,
    referenced_column_name varchar(255),
    primary key (position, revtype, rev, constraint_id)
);

create table ind_db_index (
    is_unique boolean not null,
    is_valid boolean not null,
    system_named boolean not null,
    backing_constraint_id uuid,
    id uuid not null,
    method varchar(255) not null,
    predicate text,
    primary key (id)
);

create table ind_db_index_aud (
    is_unique boolean,
    is_valid boolean,
    system_named boolean,
    rev bigint not null,
    backing_constraint_id uuid,
    id uuid not null,
    method varchar(255),
    predicate text,
    primary key (rev, id)
);

create table ind_db_index_part (
    is_included boolean not null,
    position integer not null check ((position>=1)),
    prefix_length integer,
    column_id uuid,
    index_id uuid not null,
    sort_order varchar(255),
    expression text,
    primary key (position, index_id)
);

create table ind_db_index_part_aud (
    is_included boolean,
    position integer not null,
    prefix_length integer,
    revtype smallint not null,
    rev bigint not null,
    revend bigint,
    column_id uuid,
    index_id uuid not null,
    sort_order varchar(255),
    expression text,
    primary key (position, revtype, rev, index_id)
);

create table ind_db_object (
    version bigint not null,
    extras_value_id uuid not null unique,
    first_seen_run uuid not null,
    id uuid not null,
    parent_id uuid,
    removed_in_run uuid,
    source_id uuid not null,
    kind varchar(31) not null,
    lifecycle varchar(255) not null,
    name varchar(255) not null,
    natural_key varchar(255) not null,
    comment_text text,
    primary key (id)
);

create table ind_db_object_aud (
    revtype smallint,
    rev bigint not null,
    revend bigint,
    version bigint,
    extras_value_id uuid,
    first_seen_run uuid,
    id uuid not null,
    parent_id uuid,
    removed_in_run uuid,
    source_id uuid,
    kind varchar(31) not null,
    lifecycle varchar(255),
    name varchar(255),
    natural_key varchar(255),
    comment_text text,
    primary key (rev, id)
);

create table ind_db_schema (
    id uuid not null,
    primary key (id)
);

create table ind_db_schema_aud (
    rev bigint not null,
    id uuid not null,
    primary key (rev, id)
);

create table ind_db_sequence (
    increment_by numeric(38,0),
    is_cycle boolean not null,
    max_value numeric(38,0),
    min_value numeric(38,0),
    start_value numeric(38,0),
    cache_size bigint,
    id uuid not null,
    data_type varchar(255),
    primary key (id)
);

create table ind_db_sequence_aud (
    increment_by numeric(38,0),
    is_cycle boolean,
    max_value numeric(38,0),
    min_value numeric(38,0),
    start_value numeric(38,0),
    cache_size bigint,
    rev bigint not null,
    id uuid not null,
    data_type varchar(255),
    primary key (rev, id)
);

create table ind_db_table (
    has_triggers boolean not null,
    row_security boolean not null,
    id uuid not null,
    storage_engine varchar(255),
    table_kind varchar(255) not null,
    view_definition text,
    primary key (id)
);

create table ind_db_table_aud (
    has_triggers boolean,
    row_security boolean,
    rev bigint not null,
    id uuid not null,
    storage_engine varchar(255),
    table_kind varchar(255),
    view_definition text,
    primary key (rev, id)
);

create table ind_db_trigger (
    is_enabled boolean not null,
    on_delete boolean not null,
    on_insert boolean not null,
    on_truncate boolean not null,
    on_update boolean not null,
    row_level boolean not null,
    writes_complete boolean not null,
    id uuid not null,
    timing varchar(255) not null,
    primary key (id)
);

create table ind_db_trigger_aud (
    is_enabled boolean,
    on_delete boolean,
    on_insert boolean,
    on_truncate boolean,
    on_update boolean,
    row_level boolean,
    writes_complete boolean,
    rev bigint not null,
    id uuid not null,
    timing varchar(255),
    primary key (rev, id)
);

create table ind_db_trigger_write (
    position integer not null check ((position>=1)),
    trigger_id uuid not null,
    write_column varchar(255),
    write_schema varchar(255) not null,
    write_table varchar(255) not null,
    primary key (position, trigger_id)
);

create table ind_db_trigger_write_aud (
    position integer not null,
    revtype smallint not null,
    rev bigint not null,
    revend bigint,
    trigger_id uuid not null,
    write_column varchar(255),
    write_schema varchar(255),
    write_table varchar(255),
    primary key (position, revtype, rev, trigger_id)
);

create table ind_facts_publication (
    catalog_revision bigint not null,
    generation bigint not null,
    scan_published_at timestamp(6) with time zone,
    id uuid not null,
    source_id uuid not null,
    primary key (id)
);

create table ind_finding_format (
    item_order integer not null,
    match_rate numeric(38,2) not null,
    mean_value_score numeric(38,2) not null,
    score numeric(38,2) not null,
    blank_count bigint not null,
    matched_count bigint not null,
    not_matched_count bigint not null,
    null_count bigint not null,
    possible_count bigint not null,
    sampled_count bigint not null,
    tested_count bigint not null,
    truncated_count bigint not null,
    unsupported_count bigint not null,
    finding_id uuid not null,
    id uuid not null,
    sub_type varchar(100) not null,
    primary key (id)
);

create table ind_finding_format_profile (
    item_order integer not null,
    exclusive_count bigint not null,
    matched_count bigint not null,
    format_id uuid not null,
    id uuid not null,
    profile varchar(20) not null,
    primary key (id)
);

create table ind_finding_format_reason (
    item_order integer not null,
    supports boolean not null,
    format_id uuid not null,
    id uuid not null,
    code varchar(100) not null,
    primary key (id)
);

create table ind_finding_rec_source (
    item_order integer not null,
    id uuid not null,
    recognizer_id uuid not null,
    code varchar(100) not null,
    url varchar(2000) not null,
    license text not null,
    revision text not null,
    primary key (id)
);

create table ind_finding_recognition (
    embedded_score numeric(38,2),
    match_rate numeric(38,2) not null,
    mean_value_score numeric(38,2) not null,
    metadata_score numeric(38,2) not null,
    whole_value_score numeric(38,2) not null,
    ambiguous_values bigint not null,
    blank_count bigint not null,
    embedded_limited_rows bigint,
    embedded_matched_occurrences bigint,
    embedded_matched_rows bigint,
    embedded_possible_rows bigint,
    embedded_tested_rows bigint,
    matched_count bigint not null,
    not_matched_count bigint not null,
    null_count bigint not null,
    possible_count bigint not null,
    row_limited_rows bigint,
    row_sampled_rows bigint,
    sampled_count bigint not null,
    tested_count bigint not null,
    truncated_count bigint not null,
    unsupported_count bigint not null,
    id uuid not null,
    embedded_detector_version varchar(50),
    library_version varchar(50) not null,
    row_detector_version varchar(50),
    main_type varchar(100) not null,
    primary key (id)
);

create table ind_finding_recognizer (
    item_order integer not null,
    main_contributor boolean not null,
    finding_id uuid not null,
    id uuid not null,
    version varchar(50) not null,
    code varchar(100) not null,
    sub_type varchar(100) not null,
    primary key (id)
);

create table ind_finding_row_group (
    item_order integer not null,
    mean_value_score numeric(38,2) not null,
    score numeric(38,2) not null,
    ambiguous_rows bigint not null,
    blank_count bigint not null,
    matched_count bigint not null,
    not_matched_count bigint not null,
    null_count bigint not null,
    possible_count bigint not null,
    sampled_count bigint not null,
    tested_count bigint not null,
    truncated_count bigint not null,
    unsupported_count bigint not null,
    finding_id uuid not null,
    id uuid not null,
    rule_id uuid not null,
    main_type varchar(100) not null,
    sub_type varchar(100) not null,
    primary key (id)
);

create table ind_finding_row_member (
    item_order integer not null,
    column_version bigint not null,
    column_id uuid not null,
    group_id uuid not null,
    id uuid not null,
    role_code varchar(50) not null,
    column_name varchar(512) not null,
    primary key (id)
);

create table ind_finding_row_reason (
    item_order integer not null,
    group_id uuid not null,
    id uuid not null,
    code varchar(100) not null,
    primary key (id)
);

create table ind_finding_row_validator (
    item_order integer not null,
    group_id uuid not null,
    id uuid not null,
    validator_id uuid not null,
    primary key (id)
);

create table ind_metric_fact (
    number_value bigint,
    run_id uuid not null,
    name varchar(40) not null,
    code_value varchar(200),
    primary key (run_id, name)
);

create table ind_metric_run (
    duration_ms bigint,
    finished_at timestamp(6) with time zone,
    last_seen_at timestamp(6) with time zone not null,
    started_at timestamp(6) with time zone not null,
    id uuid not null,
    root_id uuid not null,
    source_id uuid,
    subject_id uuid,
    status varchar(20) not null,
    kind varchar(40) not null,
    root_component varchar(40) not null,
    root_kind varchar(40) not null,
    error_code varchar(60),
    primary key (id)
);

create table ind_metric_step (
    calls integer not null,
    failures integer not null,
    first_started_at timestamp(6) with time zone not null,
    id bigint not null,
    item_count bigint,
    last_finished_at timestamp(6) with time zone not null,
    max_ms bigint not null,
    row_count bigint,
    total_ms bigint not null,
    object_id uuid,
    run_id uuid not null,
    object_kind varchar(20),
    domain_code varchar(40) not null,
    step_code varchar(40) not null,
    part_code varchar(120),
    object_name varchar(512),
    primary key (id)
);

create table ind_profile_publication (
    has_values integer not null,
    published_attempt integer not null,
    run_id uuid not null,
    table_id uuid not null,
    task_id uuid not null,
    primary key (task_id)
);

create table ind_revision (
    created_at timestamp(6) with time zone not null,
    id bigint generated by default as identity,
    run_id uuid,
    changed_by varchar(255),
    changed_by_issuer varchar(255),
    primary key (id)
);

create table ind_scan_run (
    memory_low boolean not null,
    ruleset_version integer,
    confirmed_at timestamp(6) with time zone,
    facts_generation bigint,
    finished_at timestamp(6) with time zone,
    last_heartbeat_at timestamp(6) with time zone,
    lease_until timestamp(6) with time zone,
    resumed_at timestamp(6) with time zone,
    retained_at timestamp(6) with time zone,
    run_seq bigint not null,
    started_at timestamp(6) with time zone not null,
    id uuid not null,
    previous_run_id uuid,
    scope_value_id uuid not null unique,
    server_info_value_id uuid unique,
    source_id uuid not null,
    summary_value_id uuid not null unique,
    confirmed_by varchar(255),
    confirmed_by_issuer varchar(255),
    connected_user varchar(255),
    driver_version varchar(255),
    error_code varchar(255),
    indexer_version varchar(255) not null,
    kind varchar(255) not null,
    scope_hash varchar(255) not null,
    status varchar(255) not null,
    worker_id varchar(255),
    server_version text,
    primary key (id)
);

create table ind_scan_task (
    attempt integer not null,
    finished_at timestamp(6) with time zone,
    lease_until timestamp(6) with time zone,
    progress_done bigint,
    progress_total bigint,
    started_at timestamp(6) with time zone,
    id uuid not null,
    run_id uuid not null,
    summary_value_id uuid not null unique,
    target_value_id uuid not null unique,
    stage varchar(40),
    error_code varchar(255),
    status varchar(255) not null,
    task_type varchar(255) not null,
    work_key varchar(255) not null,
    worker_id varchar(255),
    primary key (id)
);

create table ind_schema_check (
    added_count integer not null,
    catalog_changed boolean not null,
    changes_stored integer not null,
    modified_count integer not null,
    not_observed_count integer not null,
    out_of_scope_count integer not null,
    readded_count integer not null,
    removed_count integer not null,
    schemas_done integer not null,
    schemas_total integer not null,
    unchanged_count integer not null,
    catalog_revision bigint,
    finished_at timestamp(6) with time zone,
    lease_until timestamp(6) with time zone,
    started_at timestamp(6) with time zone not null,
    id uuid not null,
    source_id uuid not null,
    error_code varchar(255),
    status varchar(255) not null,
    worker_id varchar(255),
    primary key (id)
);

create table ind_schema_check_change (
    position integer not null,
    check_id uuid not null,
    id uuid not null,
    object_id uuid,
    change_type varchar(255) not null,
    object_kind varchar(255) not null,
    object_name varchar(255) not null,
    schema_name varchar(255) not null,
    table_name varchar(255),
    primary key (id)
);

create table ind_schema_check_change_field (
    position integer not null check ((position>=0)),
    change_id uuid not null,
    field_name varchar(255) not null,
    primary key (position, change_id)
);

create table ind_schema_check_gap (
    position integer not null check ((position>=0)),
    check_id uuid not null,
    code varchar(255) not null,
    object_kind varchar(255),
    schema_name varchar(255) not null,
    primary key (position, check_id)
);

create table ind_source (
    scan_on_difference boolean not null,
    store_values boolean not null,
    test_database boolean not null,
    created_at timestamp(6) with time zone not null,
    facts_generation bigint not null,
    updated_at timestamp(6) with time zone not null,
    connection_settings_value_id uuid not null unique,
    default_scope_value_id uuid not null unique,
    id uuid not null,
    published_run_id uuid,
    work_generation uuid not null,
    check_schedule varchar(255),
    engine varchar(255) not null,
    environment varchar(255) not null,
    logical_key varchar(255),
    name varchar(255) not null unique,
    secret_ref varchar(255),
    primary key (id)
);

create table ind_source_aud (
    revtype smallint,
    scan_on_difference boolean,
    store_values boolean,
    test_database boolean,
    created_at timestamp(6) with time zone,
    rev bigint not null,
    revend bigint,
    updated_at timestamp(6) with time zone,
    connection_settings_value_id uuid,
    default_scope_value_id uuid,
    id uuid not null,
    check_schedule varchar(255),
    engine varchar(255),
    environment varchar(255),
    logical_key varchar(255),
    name varchar(255),
    secret_ref varchar(255),
    primary key (rev, id)
);

create table ind_v_attribute_query (
    v_decimal_number numeric(38,18),
    v_integer_number numeric(38,0),
    id uuid not null,
    v_name_key varchar(500),
    primary key (id)
);

create table ind_v_attribute_value (
    item_order integer,
    v_boolean_value boolean,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_kind varchar(1000),
    v_decimal_value text,
    v_integer_value text,
    v_name text,
    v_text_value text,
    primary key (id)
);

create table ind_v_connection_settings (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_url text,
    v_user text,
    primary key (id)
);

create table ind_v_detail (
    v_bucket_fraction numeric(38,18),
    v_cached boolean,
    v_cumulative_fraction numeric(38,18),
    v_distinct_in_bucket numeric(38,18),
    v_distinct_match_ratio numeric(38,18),
    v_inherited boolean,
    v_match_ratio numeric(38,18),
    v_numeric boolean,
    v_parent_fully_covered boolean,
    v_row_security boolean,
    v_score numeric(38,18),
    v_timestamp_unknown boolean,
    v_unique_in_sample boolean,
    v_value_encoding_unsupported boolean,
    null_fields bigint not null,
    present_fields bigint not null,
    v_cut_values bigint,
    v_distinct_matched_keys bigint,
    v_distinct_tested_keys bigint,
    v_max bigint,
    v_median bigint,
    v_other bigint,
    v_p95 bigint,
    v_parent_duplicate_keys bigint,
    v_parent_rows bigint,
    v_parents_without_children bigint,
    v_partial_null_keys bigint,
    v_sample_seed bigint,
    v_sampled_rows bigint,
    v_table_rows bigint,
    v_vendor_code bigint,
    buckets_id uuid unique,
    id uuid not null,
    stats_stale_id uuid unique,
    v_engine varchar(1000),
    v_histogram_type varchar(1000),
    v_method varchar(1000),
    v_population varchar(1000),
    v_reason varchar(1000),
    v_sample_end varchar(1000),
    v_sample_method varchar(1000),
    v_source varchar(1000),
    v_sql_state varchar(1000),
    v_statistics_status varchar(1000),
    v_verdict varchar(1000),
    primary key (id)
);

create table ind_v_detail_buckets (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_detail_buckets_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_detail_reasons (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_value text,
    primary key (id)
);

create table ind_v_extras (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_extras_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_key text,
    v_value text,
    primary key (id)
);

create table ind_v_reasons (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_reasons_against (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_value text,
    primary key (id)
);

create table ind_v_reasons_for (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_value text,
    primary key (id)
);

create table ind_v_run_summary (
    null_fields bigint not null,
    present_fields bigint not null,
    v_schemas bigint,
    id uuid not null,
    measurements_id uuid unique,
    options_id uuid unique,
    profiles_id uuid unique,
    progress_id uuid unique,
    relationships_id uuid unique,
    retries_id uuid unique,
    totals_id uuid unique,
    workers_id uuid unique,
    primary key (id)
);

create table ind_v_run_summary_coverage_gaps (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_kind varchar(1000),
    v_reason varchar(1000),
    v_schema varchar(1000),
    v_status varchar(1000),
    primary key (id)
);

create table ind_v_run_summary_failed_tasks (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_task varchar(1000),
    v_code text,
    primary key (id)
);

create table ind_v_run_summary_held (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_reason varchar(1000),
    v_schema varchar(1000),
    primary key (id)
);

create table ind_v_run_summary_measurements (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_measurements_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_options (
    v_exact_counts boolean,
    null_fields bigint not null,
    present_fields bigint not null,
    v_check_rows bigint,
    v_check_timeout_seconds bigint,
    v_count_timeout_seconds bigint,
    v_sample_rows bigint,
    v_sample_seed bigint,
    v_sample_timeout_seconds bigint,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_profiles (
    null_fields bigint not null,
    present_fields bigint not null,
    v_findings bigint,
    v_tables bigint,
    v_value_rows bigint,
    id uuid not null,
    samples_id uuid unique,
    value_retention_id uuid unique,
    values_id uuid unique,
    primary key (id)
);

create table ind_v_run_summary_profiles_samples (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_profiles_samples_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_profiles_value_retention (
    null_fields bigint not null,
    present_fields bigint not null,
    v_deleted_rows bigint,
    v_deleted_runs bigint,
    v_keep_runs bigint,
    v_kept_runs bigint,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_profiles_values (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_profiles_values_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_progress (
    null_fields bigint not null,
    present_fields bigint not null,
    v_cancelled bigint,
    v_done bigint,
    v_failed bigint,
    v_held bigint,
    v_pending bigint,
    v_running bigint,
    v_tasks bigint,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships (
    null_fields bigint not null,
    present_fields bigint not null,
    candidates_id uuid unique,
    id uuid not null,
    keys_id uuid unique,
    links_id uuid unique,
    options_id uuid unique,
    primary key (id)
);

create table ind_v_run_summary_relationships_candidates (
    null_fields bigint not null,
    present_fields bigint not null,
    v_keys bigint,
    v_links bigint,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys (
    null_fields bigint not null,
    present_fields bigint not null,
    v_added bigint,
    v_checked bigint,
    v_modified bigint,
    v_readded bigint,
    v_rechecked bigint,
    v_unchanged bigint,
    checks_id uuid unique,
    id uuid not null,
    reasons_id uuid unique,
    skipped_id uuid unique,
    verdicts_id uuid unique,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_checks (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_checks_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons_entr_f2ad47e132 (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    value_id uuid unique,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons_entries_value (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_skipped (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_skipped_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_verdicts (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_verdicts_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_links (
    null_fields bigint not null,
    present_fields bigint not null,
    v_added bigint,
    v_checked bigint,
    v_modified bigint,
    v_readded bigint,
    v_rechecked bigint,
    v_unchanged bigint,
    checks_id uuid unique,
    id uuid not null,
    reasons_id uuid unique,
    skipped_id uuid unique,
    verdicts_id uuid unique,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_checks (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_checks_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons_ent_fdd6069837 (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    value_id uuid unique,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons_entries_value (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_skipped (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_skipped_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_verdicts (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_verdicts_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_relationships_options (
    v_exact_counts boolean,
    null_fields bigint not null,
    present_fields bigint not null,
    v_check_rows bigint,
    v_check_timeout_seconds bigint,
    v_count_timeout_seconds bigint,
    v_sample_rows bigint,
    v_sample_seed bigint,
    v_sample_timeout_seconds bigint,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_retries (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_retries_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_run_summary_totals (
    null_fields bigint not null,
    present_fields bigint not null,
    v_added bigint,
    v_modified bigint,
    v_not_observed bigint,
    v_out_of_scope bigint,
    v_readded bigint,
    v_removed bigint,
    v_unchanged bigint,
    id uuid not null,
    primary key (id)
);

create table ind_v_run_summary_warnings (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_value text,
    primary key (id)
);

create table ind_v_run_summary_workers (
    null_fields bigint not null,
    present_fields bigint not null,
    v_allowed bigint,
    v_configured bigint,
    v_timeouts bigint,
    v_used bigint,
    id uuid not null,
    primary key (id)
);

create table ind_v_scope (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_scope_exclusions (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    column_id uuid unique,
    id uuid not null,
    owner_id uuid,
    schema_id uuid unique,
    table_id uuid unique,
    primary key (id)
);

create table ind_v_scope_exclusions_column (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_match_type varchar(1000),
    v_pattern varchar(1000),
    primary key (id)
);

create table ind_v_scope_exclusions_schema (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_match_type varchar(1000),
    v_pattern varchar(1000),
    primary key (id)
);

create table ind_v_scope_exclusions_table (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_match_type varchar(1000),
    v_pattern varchar(1000),
    primary key (id)
);

create table ind_v_scope_inclusions (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    column_id uuid unique,
    id uuid not null,
    owner_id uuid,
    schema_id uuid unique,
    table_id uuid unique,
    primary key (id)
);

create table ind_v_scope_inclusions_column (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_match_type varchar(1000),
    v_pattern varchar(1000),
    primary key (id)
);

create table ind_v_scope_inclusions_schema (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_match_type varchar(1000),
    v_pattern varchar(1000),
    primary key (id)
);

create table ind_v_scope_inclusions_table (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_match_type varchar(1000),
    v_pattern varchar(1000),
    primary key (id)
);

create table ind_v_server_info (
    null_fields bigint not null,
    present_fields bigint not null,
    v_major_version bigint,
    v_minor_version bigint,
    database_identity_id uuid unique,
    extras_id uuid unique,
    id uuid not null,
    name_rules_id uuid unique,
    v_connected_user varchar(1000),
    v_driver_version varchar(1000),
    v_engine varchar(1000),
    v_character_set text,
    v_database_name text,
    v_driver_name text,
    v_product_name text,
    v_product_version text,
    primary key (id)
);

create table ind_v_server_info_database_identity (
    v_exact boolean,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_value text,
    primary key (id)
);

create table ind_v_server_info_extras (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_server_info_extras_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_key text,
    v_value text,
    primary key (id)
);

create table ind_v_server_info_name_rules (
    v_column_names_ignore_case boolean,
    v_schema_names_ignore_case boolean,
    v_table_names_ignore_case boolean,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_server_info_warnings (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_value text,
    primary key (id)
);

create table ind_v_task_summary (
    v_held boolean,
    v_listed_flag boolean,
    v_removal_ratio numeric(38,18),
    null_fields bigint not null,
    present_fields bigint not null,
    v_active_inferred_keys bigint,
    v_active_inferred_links bigint,
    v_added bigint,
    v_checked bigint,
    v_columns bigint,
    v_comparisons bigint,
    v_counters bigint,
    v_dropped_by_cap bigint,
    v_elapsed_ms bigint,
    v_findings bigint,
    v_foreign_keys bigint,
    v_ignored bigint,
    v_key_candidates bigint,
    v_key_tables bigint,
    v_link_candidates bigint,
    v_link_tables bigint,
    v_linked bigint,
    v_listed_count bigint,
    v_live_before bigint,
    v_measurements bigint,
    v_modified bigint,
    v_not_observed bigint,
    v_observed bigint,
    v_out_of_scope bigint,
    v_parent_keys bigint,
    v_range_columns bigint,
    v_readded bigint,
    v_rechecked bigint,
    v_removed bigint,
    v_schemas bigint,
    v_sequences bigint,
    v_stale_findings bigint,
    v_stats_columns bigint,
    v_tables bigint,
    v_type_value_columns bigint,
    v_unchanged bigint,
    v_value_rows bigint,
    v_writes bigint,
    checks_id uuid unique,
    coverage_id uuid unique,
    id uuid not null,
    reasons_id uuid unique,
    sample_id uuid unique,
    skipped_id uuid unique,
    statuses_id uuid unique,
    verdicts_id uuid unique,
    v_hold_reason varchar(1000),
    v_kind varchar(1000),
    v_method varchar(1000),
    v_schema varchar(1000),
    v_table varchar(1000),
    v_values varchar(1000),
    primary key (id)
);

create table ind_v_task_summary_checks (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_task_summary_checks_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_task_summary_coverage (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_task_summary_coverage_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    value_id uuid unique,
    v_key text,
    primary key (id)
);

create table ind_v_task_summary_coverage_entries_value (
    null_fields bigint not null,
    present_fields bigint not null,
    v_count bigint,
    id uuid not null,
    v_status varchar(1000),
    v_detail text,
    primary key (id)
);

create table ind_v_task_summary_reasons (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_task_summary_reasons_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    value_id uuid unique,
    v_key text,
    primary key (id)
);

create table ind_v_task_summary_reasons_entries_value (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_task_summary_reasons_entries_value_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_task_summary_sample (
    null_fields bigint not null,
    present_fields bigint not null,
    v_rows bigint,
    v_seed bigint,
    id uuid not null,
    v_method varchar(1000),
    v_reason varchar(1000),
    v_status varchar(1000),
    primary key (id)
);

create table ind_v_task_summary_statuses (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_task_summary_statuses_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_task_summary_verdicts (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_v_task_summary_verdicts_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_v_task_target (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    v_kind varchar(1000),
    v_method varchar(1000),
    v_schema varchar(1000),
    v_table varchar(1000),
    primary key (id)
);

create table ind_measurement (
    id uuid not null,
    run_id uuid not null,
    object_id uuid not null,
    object_version bigint not null,
    metric varchar(255) not null,
    method varchar(255) not null,
    status varchar(255) not null,
    value numeric,
    denominator bigint,
    unit varchar(255),
    measured_at timestamp(6) with time zone not null,
    stats_as_of timestamp(6) with time zone,
    detail_value_id uuid,
    primary key (id),
    constraint uk_ind_measurement_key unique (run_id, object_id, metric, method)
);

create table ind_finding (
    id uuid not null,
    run_id uuid not null,
    column_id uuid not null,
    column_version bigint not null,
    domain_code varchar(255) not null,
    variant varchar(255),
    detector_version varchar(255),
    score numeric,
    matched_count bigint,
    tested_count bigint,
    reasons_value_id uuid,
    primary key (id)
);

alter table ind_audit_event add constraint fk7d89cnf8mmj0g1ev985smfm57 foreign key (details_value_id) references ind_v_attribute_value;

alter table ind_audit_value_owner add constraint fklea61jjnfed0h2wd57tbpt283 foreign key (event_id) references ind_audit_event;

alter table ind_db_column add constraint fk19jf4re9qcg5yk6kyd0ln8jb2 foreign key (id) references ind_db_object;

alter table ind_db_column_aud add constraint FKk9enxv46nujyu3jn8am47wkkr foreign key (rev, id) references ind_db_object_aud;

alter table ind_db_constraint add constraint fksrepnrekyo9p9sq783tfqwb7w foreign key (id) references ind_db_object;

alter table ind_db_constraint_aud add constraint FKphi5cuxvsd4y35d9gvxjytv6d foreign key (rev, id) references ind_db_object_aud;

alter table ind_db_constraint_column add constraint fkeqvdsuk9hj5dw61xjqgu1dyfx foreign key (constraint_id) references ind_db_constraint;

alter table ind_db_constraint_column_aud add constraint fkikeoj6b4ahxwub014dbe5tpf9 foreign key (rev) references ind_revision;

alter table ind_db_constraint_column_aud add constraint fkqr34ch95k8j4d9escun8o424o foreign key (revend) references ind_revision;

alter table ind_db_index add constraint fk3bfssvqvt2rm8dot4de4wsmch foreign key (id) references ind_db_object;

alter table ind_db_index_aud add constraint FKm56ujvl2ponnkw1ev2o420a8c foreign key (rev, id) references ind_db_object_aud;

alter table ind_db_index_part add constraint fk6li9q7y2qtxv82cp51i9qre38 foreign key (index_id) references ind_db_index;

alter table ind_db_index_part_aud add constraint fk8pn1dyqjol7hay66min6xhr8p foreign key (rev) references ind_revision;

alter table ind_db_index_part_aud add constraint fkeedsyity440fyljbgasmoi04v foreign key (revend) references ind_revision;

alter table ind_db_object add constraint fkmbv70vnc386cy099s9wfjl20p foreign key (extras_value_id) references ind_v_extras;

alter table ind_db_object_aud add constraint fkeksbp9lrh2ful27cg9t7shewq foreign key (rev) references ind_revision;

alter table ind_db_object_aud add constraint fkktqeqt51obu6f6k120abrvl3y foreign key (revend) references ind_revision;

alter table ind_db_schema add constraint fkkh5l0xu088he2d56c65gcft1w foreign key (id) references ind_db_object;

alter table ind_db_schema_aud add constraint FK6rq3oknothrgu1r22mm5v8lxh foreign key (rev, id) references ind_db_object_aud;

alter table ind_db_sequence add constraint fk8564jgcv6tc7snnaqw9gd9u47 foreign key (id) references ind_db_object;

alter table ind_db_sequence_aud add constraint FKfp9tn2qiaqydw03ve75fj8av1 foreign key (rev, id) references ind_db_object_aud;

alter table ind_db_table add constraint fkbd3xb81ad4n0o2iar65fy4w15 foreign key (id) references ind_db_object;

alter table ind_db_table_aud add constraint FKcnnxldsonkuxi23ltrsv5ht4s foreign key (rev, id) references ind_db_object_aud;

alter table ind_db_trigger add constraint fkh2b3tvslxftx38w7aaj0g9u1c foreign key (id) references ind_db_object;

alter table ind_db_trigger_aud add constraint FKd0n729tbw83exl21lmp8lgugr foreign key (rev, id) references ind_db_object_aud;

alter table ind_db_trigger_write add constraint fk4vy5ycbenoh02ww292a13pn8n foreign key (trigger_id) references ind_db_trigger;

alter table ind_db_trigger_write_aud add constraint fkt7up8p7ml2uqincklt0nmfsq2 foreign key (rev) references ind_revision;

alter table ind_db_trigger_write_aud add constraint fkfhws75hfistsxitiprgaklcl2 foreign key (revend) references ind_revision;

alter table ind_finding_format add constraint fklqwbt54y222hrhxmxtjedyd87 foreign key (finding_id) references ind_finding_recognition on delete cascade;

alter table ind_finding_format_profile add constraint fkfod62xm8usjdvugwroj4wkd1 foreign key (format_id) references ind_finding_format on delete cascade;

alter table ind_finding_format_reason add constraint fk80yqfp1laao2gch7p5jckqvds foreign key (format_id) references ind_finding_format on delete cascade;

alter table ind_finding_rec_source add constraint fk8jh7f7v2e7a1v1s1bjjo0x0xx foreign key (recognizer_id) references ind_finding_recognizer on delete cascade;

alter table ind_finding_recognizer add constraint fk5bv9pbt620lsfk09h1ytxa30w foreign key (finding_id) references ind_finding_recognition on delete cascade;

alter table ind_finding_row_group add constraint fk4k7u4ra0o68svfirhrykotga3 foreign key (finding_id) references ind_finding_recognition on delete cascade;

alter table ind_finding_row_group add constraint fko1rebih8qa5ccgswdvlukbiim foreign key (rule_id) references ind_finding_recognizer on delete cascade;

alter table ind_finding_row_member add constraint fkr3wg3ve7sn2xm906bo4cusja4 foreign key (group_id) references ind_finding_row_group on delete cascade;

alter table ind_finding_row_reason add constraint fksdtng806cw0ti5diyn3wdv636 foreign key (group_id) references ind_finding_row_group on delete cascade;

alter table ind_finding_row_validator add constraint fke22a16fyq108c4ll36h8l3eid foreign key (validator_id) references ind_finding_recognizer on delete cascade;

alter table ind_finding_row_validator add constraint fk58e6je59n8xr19eh5rhiebb87 foreign key (group_id) references ind_finding_row_group on delete cascade;

alter table ind_metric_fact add constraint fkec22jdux2ly4b70xs4jwn4ro6 foreign key (run_id) references ind_metric_run on delete cascade;

alter table ind_scan_run add constraint fkbcqx0pk6ed1oadcwqh9khtq6o foreign key (scope_value_id) references ind_v_scope;

alter table ind_scan_run add constraint fk3g2svipxfu3tms37r7acfy50o foreign key (server_info_value_id) references ind_v_server_info;

alter table ind_scan_run add constraint fkf2wgmba38ju1adiq043qfx117 foreign key (summary_value_id) references ind_v_run_summary;

alter table ind_scan_task add constraint fklasu8qeck20rkckehqobjubyx foreign key (summary_value_id) references ind_v_task_summary;

alter table ind_scan_task add constraint fk302u12dq4yfb9d07acttnewiv foreign key (target_value_id) references ind_v_task_target;

alter table ind_schema_check_change_field add constraint fk1lwglkrgoixwwqfm6uhy0b466 foreign key (change_id) references ind_schema_check_change;

alter table ind_schema_check_gap add constraint fkjh6m4cw2r3tlkqs9wmd4kjy6u foreign key (check_id) references ind_schema_check;

alter table ind_source add constraint fk4ft4ylq5i4ff0ljjjrw0rk62h foreign key (connection_settings_value_id) references ind_v_connection_settings;

alter table ind_source add constraint fkk343102778v0jo8md99lj0ib6 foreign key (default_scope_value_id) references ind_v_scope;

alter table ind_source_aud add constraint fkqjgb8g5n28s7al84wold1scln foreign key (rev) references ind_revision;

alter table ind_source_aud add constraint fksjbgn8r3pwbcvnm49boulwvay foreign key (revend) references ind_revision;

alter table ind_v_attribute_query add constraint fkdgnj8q2tr6yjjqjfv3eub6ir4 foreign key (id) references ind_v_attribute_value on delete cascade;

alter table ind_v_attribute_value add constraint fklmojo9ux96fh1ujpyf05tnk99 foreign key (owner_id) references ind_v_attribute_value on delete cascade;

alter table ind_v_detail add constraint fkrybxa5npxsroq91pgwty6bmsj foreign key (buckets_id) references ind_v_detail_buckets;

alter table ind_v_detail add constraint fk12mycyojtl07l60j6qg8mwq5p foreign key (stats_stale_id) references ind_v_attribute_value;

alter table ind_v_detail_buckets_entries add constraint fkqpm3vp134jb6pt3t2xgtk2p5n foreign key (owner_id) references ind_v_detail_buckets on delete cascade;

alter table ind_v_detail_reasons add constraint fkic4yjbwfyktpoh6x7p1ge8477 foreign key (owner_id) references ind_v_detail on delete cascade;

alter table ind_v_extras_entries add constraint fkm6ma9sahv2bhqe141063cgwhu foreign key (owner_id) references ind_v_extras on delete cascade;

alter table ind_v_reasons_against add constraint fk5g5gxyot4spab2v3blh0n70wc foreign key (owner_id) references ind_v_reasons on delete cascade;

alter table ind_v_reasons_for add constraint fkrvlh80qk4dt34hispx5kgkr9q foreign key (owner_id) references ind_v_reasons on delete cascade;

alter table ind_v_run_summary add constraint fkcjmgkvesff6x6bq5f20w55ob4 foreign key (measurements_id) references ind_v_run_summary_measurements;

alter table ind_v_run_summary add constraint fk67wmiket77ivglspkhuf4nc6 foreign key (options_id) references ind_v_run_summary_options;

alter table ind_v_run_summary add constraint fkbq0vydr6rf7vc7dy5smn7faqq foreign key (profiles_id) references ind_v_run_summary_profiles;

alter table ind_v_run_summary add constraint fkmx64knex15amehtj9252m82cb foreign key (progress_id) references ind_v_run_summary_progress;

alter table ind_v_run_summary add constraint fk23epsch0odaxujieu7tfji9k4 foreign key (relationships_id) references ind_v_run_summary_relationships;

alter table ind_v_run_summary add constraint fksarh67wv116x1jnysy1p88p9g foreign key (retries_id) references ind_v_run_summary_retries;

alter table ind_v_run_summary add constraint fkjmap56534msidj43wqh1tcnho foreign key (totals_id) references ind_v_run_summary_totals;

alter table ind_v_run_summary add constraint fkge5mco07moaov9koxes8itx5 foreign key (workers_id) references ind_v_run_summary_workers;

alter table ind_v_run_summary_coverage_gaps add constraint fk55cm3ju23ehhnwaq0mi2919u foreign key (owner_id) references ind_v_run_summary on delete cascade;

alter table ind_v_run_summary_failed_tasks add constraint fkmiqlx24ms6upxw7i1m6gtopoj foreign key (owner_id) references ind_v_run_summary on delete cascade;

alter table ind_v_run_summary_held add constraint fk7486uujcm80ya8mkxn0ojk22a foreign key (owner_id) references ind_v_run_summary on delete cascade;

alter table ind_v_run_summary_measurements_entries add constraint fk1guoyhademmlpeqpm34dvw31y foreign key (owner_id) references ind_v_run_summary_measurements on delete cascade;

alter table ind_v_run_summary_profiles add constraint fkgaeylba5qbk5rg1xhk2dxi74p foreign key (samples_id) references ind_v_run_summary_profiles_samples;

alter table ind_v_run_summary_profiles add constraint fk2kulf6uhc8y2bdn8lb22ogxri foreign key (value_retention_id) references ind_v_run_summary_profiles_value_retention;

alter table ind_v_run_summary_profiles add constraint fkt1tp7kv0fkmpq2pj0p2n7eg52 foreign key (values_id) references ind_v_run_summary_profiles_values;

alter table ind_v_run_summary_profiles_samples_entries add constraint fkm6pp5qym5988f94thi76sh7wk foreign key (owner_id) references ind_v_run_summary_profiles_samples on delete cascade;

alter table ind_v_run_summary_profiles_values_entries add constraint fk4o5hl870fktdai387hdmo36nm foreign key (owner_id) references ind_v_run_summary_profiles_values on delete cascade;

alter table ind_v_run_summary_relationships add constraint fke6peodkrk9y1rlxcg1ppeixd7 foreign key (candidates_id) references ind_v_run_summary_relationships_candidates;

alter table ind_v_run_summary_relationships add constraint fk8dvrjx6uv8jota9p0cdovxudl foreign key (keys_id) references ind_v_run_summary_relationships_keys;

alter table ind_v_run_summary_relationships add constraint fkori3pkdx9uskegh1kb6gtpq87 foreign key (links_id) references ind_v_run_summary_relationships_links;

alter table ind_v_run_summary_relationships add constraint fk6jvnm8vbpnyq2ftbsv7a8rrl1 foreign key (options_id) references ind_v_run_summary_relationships_options;

alter table ind_v_run_summary_relationships_keys add constraint fk5c9j8ski329853rn3qawuflh4 foreign key (checks_id) references ind_v_run_summary_relationships_keys_checks;

alter table ind_v_run_summary_relationships_keys add constraint fkk6q6fingby03ba6svveow8geb foreign key (reasons_id) references ind_v_run_summary_relationships_keys_reasons;

alter table ind_v_run_summary_relationships_keys add constraint fkpei8ce9e8mscn2hicm54jj5yj foreign key (skipped_id) references ind_v_run_summary_relationships_keys_skipped;

alter table ind_v_run_summary_relationships_keys add constraint fknqkc2ecaj76n2gl10vv0mge5v foreign key (verdicts_id) references ind_v_run_summary_relationships_keys_verdicts;

alter table ind_v_run_summary_relationships_keys_checks_entries add constraint fkq49gitegvfe1i1fakso4dppjc foreign key (owner_id) references ind_v_run_summary_relationships_keys_checks on delete cascade;

alter table ind_v_run_summary_relationships_keys_reasons_entr_f2ad47e132 add constraint fkcpmp8kjj5qotyle5qo8usavhg foreign key (owner_id) references ind_v_run_summary_relationships_keys_reasons_entries_value on delete cascade;

alter table ind_v_run_summary_relationships_keys_reasons_entries add constraint fkfheh5g16yvaaq4dx0yaocd7ca foreign key (owner_id) references ind_v_run_summary_relationships_keys_reasons on delete cascade;

alter table ind_v_run_summary_relationships_keys_reasons_entries add constraint fkaac5yhx5pcoasbfkbihr1p0ga foreign key (value_id) references ind_v_run_summary_relationships_keys_reasons_entries_value;

alter table ind_v_run_summary_relationships_keys_skipped_entries add constraint fkqgsrqms4u2lcxsttqqt5d8r63 foreign key (owner_id) references ind_v_run_summary_relationships_keys_skipped on delete cascade;

alter table ind_v_run_summary_relationships_keys_verdicts_entries add constraint fk520axhs637yk3e4qqkcv6ltsi foreign key (owner_id) references ind_v_run_summary_relationships_keys_verdicts on delete cascade;

alter table ind_v_run_summary_relationships_links add constraint fkcy5tcybo6ec07gawmgnele02i foreign key (checks_id) references ind_v_run_summary_relationships_links_checks;

alter table ind_v_run_summary_relationships_links add constraint fktriln333o97x2rdbkaaelk2so foreign key (reasons_id) references ind_v_run_summary_relationships_links_reasons;

alter table ind_v_run_summary_relationships_links add constraint fk4c9aror1hnerl4grlwdn8yga6 foreign key (skipped_id) references ind_v_run_summary_relationships_links_skipped;

alter table ind_v_run_summary_relationships_links add constraint fk2bn1dxeswq22l74v1w1j7v6e5 foreign key (verdicts_id) references ind_v_run_summary_relationships_links_verdicts;

alter table ind_v_run_summary_relationships_links_checks_entries add constraint fkan9olws160gl7kgb7c6qbxeox foreign key (owner_id) references ind_v_run_summary_relationships_links_checks on delete cascade;

alter table ind_v_run_summary_relationships_links_reasons_ent_fdd6069837 add constraint fkmp77mvei5ajgug9t8b6w3m7gn foreign key (owner_id) references ind_v_run_summary_relationships_links_reasons_entries_value on delete cascade;

alter table ind_v_run_summary_relationships_links_reasons_entries add constraint fkbtgx120hej0dy0tlgswog446k foreign key (owner_id) references ind_v_run_summary_relationships_links_reasons on delete cascade;

alter table ind_v_run_summary_relationships_links_reasons_entries add constraint fkd0borr6qa0j3rcii44dqcrmsy foreign key (value_id) references ind_v_run_summary_relationships_links_reasons_entries_value;

alter table ind_v_run_summary_relationships_links_skipped_entries add constraint fknuckuqpmwtmttkg1hficdu8aq foreign key (owner_id) references ind_v_run_summary_relationships_links_skipped on delete cascade;

alter table ind_v_run_summary_relationships_links_verdicts_entries add constraint fkassstch72oc6y1jpho6wrnlrb foreign key (owner_id) references ind_v_run_summary_relationships_links_verdicts on delete cascade;

alter table ind_v_run_summary_retries_entries add constraint fkhswd0f87fvuum1as6my6ycsi6 foreign key (owner_id) references ind_v_run_summary_retries on delete cascade;

alter table ind_v_run_summary_warnings add constraint fkq1l8pb82l8jduneqr5guiv3hx foreign key (owner_id) references ind_v_run_summary on delete cascade;

alter table ind_v_scope_exclusions add constraint fkdchbqf8cmk5ep7sqforw400i1 foreign key (column_id) references ind_v_scope_exclusions_column;

alter table ind_v_scope_exclusions add constraint fk9d2kmws9su6hed0qgs9xe6mgy foreign key (owner_id) references ind_v_scope on delete cascade;

alter table ind_v_scope_exclusions add constraint fk55x63c0p59lnwyhbqsuca9iuo foreign key (schema_id) references ind_v_scope_exclusions_schema;

alter table ind_v_scope_exclusions add constraint fkom33ilerkpnqgyqpdpiy87q2r foreign key (table_id) references ind_v_scope_exclusions_table;

alter table ind_v_scope_inclusions add constraint fk5qtax2eca1wykv97jtes1kddp foreign key (column_id) references ind_v_scope_inclusions_column;

alter table ind_v_scope_inclusions add constraint fkmtxejb1dogt5ba1wbjkgo8ps foreign key (owner_id) references ind_v_scope on delete cascade;

alter table ind_v_scope_inclusions add constraint fk88as6hs7bj0ccj6l539lhijal foreign key (schema_id) references ind_v_scope_inclusions_schema;

alter table ind_v_scope_inclusions add constraint fkdlv6629kc8nfak9x4p0ef4w2v foreign key (table_id) references ind_v_scope_inclusions_table;

alter table ind_v_server_info add constraint fk34rduukc8np5df46mb5n8y7dk foreign key (database_identity_id) references ind_v_server_info_database_identity;

alter table ind_v_server_info add constraint fkly1ftrbwo43q2tfp124ec1ep5 foreign key (extras_id) references ind_v_server_info_extras;

alter table ind_v_server_info add constraint fkeod97iryjv02odgaonocendm foreign key (name_rules_id) references ind_v_server_info_name_rules;

alter table ind_v_server_info_extras_entries add constraint fk5n8pfuqcjhk9dh88i86arcp2f foreign key (owner_id) references ind_v_server_info_extras on delete cascade;

alter table ind_v_server_info_warnings add constraint fkiy50vrx7rpd2pijyyn5ikv1qm foreign key (owner_id) references ind_v_server_info on delete cascade;

alter table ind_v_task_summary add constraint fkds9dat3nxeehl0v659rp7ewc6 foreign key (checks_id) references ind_v_task_summary_checks;

alter table ind_v_task_summary add constraint fk4r7aishw5l9tw5dk45vmmdvj0 foreign key (coverage_id) references ind_v_task_summary_coverage;

alter table ind_v_task_summary add constraint fk2d81ar3vlhmqbesjij60tbswt foreign key (reasons_id) references ind_v_task_summary_reasons;

alter table ind_v_task_summary add constraint fk51xe4psquoi7xi1e539qkpaq4 foreign key (sample_id) references ind_v_task_summary_sample;

alter table ind_v_task_summary add constraint fk8b6c88qkm7nqq1y4h6po7qio5 foreign key (skipped_id) references ind_v_attribute_value;

alter table ind_v_task_summary add constraint fkjcfeseyq1j8umyfbgs64si8b0 foreign key (statuses_id) references ind_v_task_summary_statuses;

alter table ind_v_task_summary add constraint fkq2vkivdkgce1b44mqakclddry foreign key (verdicts_id) references ind_v_task_summary_verdicts;

alter table ind_v_task_summary_checks_entries add constraint fk4acojbd41m7gkvhbghsddjsqp foreign key (owner_id) references ind_v_task_summary_checks on delete cascade;

alter table ind_v_task_summary_coverage_entries add constraint fkchs5pc7clhbdu0sjcca2n4hcj foreign key (owner_id) references ind_v_task_summary_coverage on delete cascade;

alter table ind_v_task_summary_coverage_entries add constraint fk303fn9l6doqexe1rctojr8poh foreign key (value_id) references ind_v_task_summary_coverage_entries_value;

alter table ind_v_task_summary_reasons_entries add constraint fk3h3c7ovlrlmbkjk12c0p9pat1 foreign key (owner_id) references ind_v_task_summary_reasons on delete cascade;

alter table ind_v_task_summary_reasons_entries add constraint fkmanjeguwpj9psrqto218qyf8w foreign key (value_id) references ind_v_task_summary_reasons_entries_value;

alter table ind_v_task_summary_reasons_entries_value_entries add constraint fkre2tpu1ylgvawvpeq68l3muic foreign key (owner_id) references ind_v_task_summary_reasons_entries_value on delete cascade;

alter table ind_v_task_summary_statuses_entries add constraint fk280fn03iprjwtjxqasncxbohe foreign key (owner_id) references ind_v_task_summary_statuses on delete cascade;

alter table ind_v_task_summary_verdicts_entries add constraint fkt6b9f2u8br64f3r1ya09xgie7 foreign key (owner_id) references ind_v_task_summary_verdicts on delete cascade;

alter table ind_measurement add constraint fk_ind_measurement_detail foreign key (detail_value_id) references ind_v_detail;

alter table ind_finding add constraint fk_ind_finding_reasons foreign key (reasons_value_id) references ind_v_reasons;

alter table ind_finding_recognition add constraint fk_ind_finding_recognition_finding foreign key (id) references ind_finding on delete cascade;

alter table ind_metric_step add constraint fk_ind_metric_step_run foreign key (run_id) references ind_metric_run on delete cascade;

alter table ind_db_object_aud add constraint fk_ind_db_object_aud_extras foreign key (extras_value_id) references ind_v_extras;

alter table ind_source_aud add constraint fk_ind_source_aud_connection foreign key (connection_settings_value_id) references ind_v_connection_settings;

alter table ind_source_aud add constraint fk_ind_source_aud_scope foreign key (default_scope_value_id) references ind_v_scope;

create index ix_ind_db_object_source on ind_db_object (source_id, kind);

create index ix_ind_db_object_parent on ind_db_object (parent_id);

create index ix_ind_db_object_aud_source on ind_db_object_aud (source_id, rev);

create index ix_ind_scan_run_source on ind_scan_run (source_id, run_seq);

create index ix_ind_scan_task_run on ind_scan_task (run_id);

create index ix_ind_measurement_object on ind_measurement (object_id, metric);

create index ix_ind_finding_run on ind_finding (run_id, column_id);

create index ix_ind_finding_column on ind_finding (column_id);

