create sequence ind_metric_step_seq start with 1 increment by 50;

create table ind_audit_event (
    occurred_at timestamp(9) with time zone not null,
    details_value_id raw(16) not null unique,
    id raw(16) not null,
    object_id raw(16),
    run_id raw(16),
    action varchar2(255 char) not null,
    actor varchar2(255 char) not null,
    actor_issuer varchar2(255 char),
    object_type varchar2(255 char),
    primary key (id)
);

create table ind_audit_value_owner (
    event_id raw(16) not null,
    value_id raw(16) not null,
    primary key (value_id)
);

create table ind_custom_domain (
    min_match_rate number(4,3) not null,
    created_at timestamp(9) with time zone not null,
    updated_at timestamp(9) with time zone not null,
    version number(19,0) not null,
    id raw(16) not null,
    column_pattern varchar2(500 char),
    table_pattern varchar2(500 char),
    value_pattern varchar2(500 char),
    code varchar2(255 char) not null unique,
    created_by varchar2(255 char),
    name varchar2(255 char) not null,
    status varchar2(255 char) not null,
    updated_by varchar2(255 char),
    primary key (id)
);

create table ind_db_column (
    is_hidden number(1,0) not null check ((is_hidden in (0,1))),
    is_identity number(1,0) not null check ((is_identity in (0,1))),
    numeric_precision number(10,0),
    numeric_scale number(10,0),
    ordinal_position number(10,0) not null,
    byte_length number(19,0),
    char_length number(19,0),
    id raw(16) not null,
    sequence_id raw(16),
    identity_generation varchar2(30 char),
    value_type varchar2(30 char) not null,
    charset varchar2(255 char),
    collation_name varchar2(255 char),
    length_semantics varchar2(255 char),
    nullable_state varchar2(255 char) not null,
    sequence_name varchar2(255 char),
    sequence_schema varchar2(255 char),
    type_family varchar2(255 char) not null,
    default_expr clob,
    generated_expr clob,
    logical_type clob not null,
    native_type clob not null,
    primary key (id)
);

create table ind_db_column_aud (
    is_hidden number(1,0) check ((is_hidden in (0,1))),
    is_identity number(1,0) check ((is_identity in (0,1))),
    numeric_precision number(10,0),
    numeric_scale number(10,0),
    ordinal_position number(10,0),
    byte_length number(19,0),
    char_length number(19,0),
    rev number(19,0) not null,
    id raw(16) not null,
    sequence_id raw(16),
    identity_generation varchar2(30 char),
    value_type varchar2(30 char),
    charset varchar2(255 char),
    collation_name varchar2(255 char),
    length_semantics varchar2(255 char),
    nullable_state varchar2(255 char),
    sequence_name varchar2(255 char),
    sequence_schema varchar2(255 char),
    type_family varchar2(255 char),
    default_expr clob,
    generated_expr clob,
    logical_type clob,
    native_type clob,
    primary key (rev, id)
);

create table ind_db_constraint (
    check_expr_complete number(1,0) check ((check_expr_complete in (0,1))),
    enforced number(1,0) not null check ((enforced in (0,1))),
    is_deferrable number(1,0) not null check ((is_deferrable in (0,1))),
    system_named number(1,0) not null check ((system_named in (0,1))),
    validated number(1,0) not null check ((validated in (0,1))),
    id raw(16) not null,
    referenced_key_id raw(16),
    constraint_type varchar2(255 char) not null,
    on_delete varchar2(255 char),
    on_update varchar2(255 char),
    origin varchar2(255 char) not null,
    referenced_schema varchar2(255 char),
    referenced_table varchar2(255 char),
    check_expr clob,
    primary key (id)
);

create table ind_db_constraint_aud (
    check_expr_complete number(1,0) check ((check_expr_complete in (0,1))),
    enforced number(1,0) check ((enforced in (0,1))),
    is_deferrable number(1,0) check ((is_deferrable in (0,1))),
    system_named number(1,0) check ((system_named in (0,1))),
    validated number(1,0) check ((validated in (0,1))),
    rev number(19,0) not null,
    id raw(16) not null,
    referenced_key_id raw(16),
    constraint_type varchar2(255 char),
    on_delete varchar2(255 char),
    on_update varchar2(255 char),
    origin varchar2(255 char),
    referenced_schema varchar2(255 char),
    referenced_table varchar2(255 char),
    check_expr clob,
    primary key (rev, id)
);

create table ind_db_constraint_column (
    member_present number(1,0) not null check ((member_present in (0,1))),
    position number(10,0) not null check ((position>=1)),
    column_id raw(16),
    constraint_id raw(16) not null,
    referenced_column_id raw(16),
    referenced_column_name varchar2(255 char),
    primary key (position, constraint_id)
);

create table ind_db_constraint_column_aud (
    member_present number(1,0) check ((member_present in (0,1))),
    position number(10,0) not null,
    revtype number(3,0) not null,
    rev number(19,0) not null,
    revend number(19,0),
    column_id raw(16),
    constraint_id raw(16) not null,
    referenced_column_id raw(16),
    referenced_column_name varchar2(255 char),
    primary key (position, revtype, rev, constraint_id)
);

create table ind_db_index (
    is_unique number(1,0) not null check ((is_unique in (0,1))),
    is_valid number(1,0) not null check ((is_valid in (0,1))),
    system_named number(1,0) not null check ((system_named in (0,1))),
    backing_constraint_id raw(16),
    id raw(16) not null,
    method varchar2(255 char) not null,
    predicate clob,
    primary key (id)
);

create table ind_db_index_aud (
    is_unique number(1,0) check ((is_unique in (0,1))),
    is_valid number(1,0) check ((is_valid in (0,1))),
    system_named number(1,0) check ((system_named in (0,1))),
    rev number(19,0) not null,
    backing_constraint_id raw(16),
    id raw(16) not null,
    method varchar2(255 char),
    predicate clob,
    primary key (rev, id)
);

create table ind_db_index_part (
    is_included number(1,0) not null check ((is_included in (0,1))),
    position number(10,0) not null check ((position>=1)),
    prefix_length number(10,0),
    column_id raw(16),
    index_id raw(16) not null,
    sort_order varchar2(255 char),
    expression clob,
    primary key (position, index_id)
);

create table ind_db_index_part_aud (
    is_included number(1,0) check ((is_included in (0,1))),
    position number(10,0) not null,
    prefix_length number(10,0),
    revtype number(3,0) not null,
    rev number(19,0) not null,
    revend number(19,0),
    column_id raw(16),
    index_id raw(16) not null,
    sort_order varchar2(255 char),
    expression clob,
    primary key (position, revtype, rev, index_id)
);

create table ind_db_object (
    version number(19,0) not null,
    extras_value_id raw(16) not null unique,
    first_seen_run raw(16) not null,
    id raw(16) not null,
    parent_id raw(16),
    removed_in_run raw(16),
    source_id raw(16) not null,
    kind varchar2(31 char) not null,
    lifecycle varchar2(255 char) not null,
    name varchar2(255 char) not null,
    natural_key varchar2(255 char) not null,
    comment_text clob,
    primary key (id)
);

create table ind_db_object_aud (
    revtype number(3,0),
    rev number(19,0) not null,
    revend number(19,0),
    version number(19,0),
    extras_value_id raw(16),
    first_seen_run raw(16),
    id raw(16) not null,
    parent_id raw(16),
    removed_in_run raw(16),
    source_id raw(16),
    kind varchar2(31 char) not null,
    lifecycle varchar2(255 char),
    name varchar2(255 char),
    natural_key varchar2(255 char),
    comment_text clob,
    primary key (rev, id)
);

create table ind_db_schema (
    id raw(16) not null,
    primary key (id)
);

create table ind_db_schema_aud (
    rev number(19,0) not null,
    id raw(16) not null,
    primary key (rev, id)
);

create table ind_db_sequence (
    increment_by number(38,0),
    is_cycle number(1,0) not null check ((is_cycle in (0,1))),
    max_value number(38,0),
    min_value number(38,0),
    start_value number(38,0),
    cache_size number(19,0),
    id raw(16) not null,
    data_type varchar2(255 char),
    primary key (id)
);

create table ind_db_sequence_aud (
    increment_by number(38,0),
    is_cycle number(1,0) check ((is_cycle in (0,1))),
    max_value number(38,0),
    min_value number(38,0),
    start_value number(38,0),
    cache_size number(19,0),
    rev number(19,0) not null,
    id raw(16) not null,
    data_type varchar2(255 char),
    primary key (rev, id)
);

create table ind_db_table (
    has_triggers number(1,0) not null check ((has_triggers in (0,1))),
    row_security number(1,0) not null check ((row_security in (0,1))),
    id raw(16) not null,
    storage_engine varchar2(255 char),
    table_kind varchar2(255 char) not null,
    view_definition clob,
    primary key (id)
);

create table ind_db_table_aud (
    has_triggers number(1,0) check ((has_triggers in (0,1))),
    row_security number(1,0) check ((row_security in (0,1))),
    rev number(19,0) not null,
    id raw(16) not null,
    storage_engine varchar2(255 char),
    table_kind varchar2(255 char),
    view_definition clob,
    primary key (rev, id)
);

create table ind_db_trigger (
    is_enabled number(1,0) not null check ((is_enabled in (0,1))),
    on_delete number(1,0) not null check ((on_delete in (0,1))),
    on_insert number(1,0) not null check ((on_insert in (0,1))),
    on_truncate number(1,0) not null check ((on_truncate in (0,1))),
    on_update number(1,0) not null check ((on_update in (0,1))),
    row_level number(1,0) not null check ((row_level in (0,1))),
    writes_complete number(1,0) not null check ((writes_complete in (0,1))),
    id raw(16) not null,
    timing varchar2(255 char) not null,
    primary key (id)
);

create table ind_db_trigger_aud (
    is_enabled number(1,0) check ((is_enabled in (0,1))),
    on_delete number(1,0) check ((on_delete in (0,1))),
    on_insert number(1,0) check ((on_insert in (0,1))),
    on_truncate number(1,0) check ((on_truncate in (0,1))),
    on_update number(1,0) check ((on_update in (0,1))),
    row_level number(1,0) check ((row_level in (0,1))),
    writes_complete number(1,0) check ((writes_complete in (0,1))),
    rev number(19,0) not null,
    id raw(16) not null,
    timing varchar2(255 char),
    primary key (rev, id)
);

create table ind_db_trigger_write (
    position number(10,0) not null check ((position>=1)),
    trigger_id raw(16) not null,
    write_column varchar2(255 char),
    write_schema varchar2(255 char) not null,
    write_table varchar2(255 char) not null,
    primary key (position, trigger_id)
);

create table ind_db_trigger_write_aud (
    position number(10,0) not null,
    revtype number(3,0) not null,
    rev number(19,0) not null,
    revend number(19,0),
    trigger_id raw(16) not null,
    write_column varchar2(255 char),
    write_schema varchar2(255 char),
    write_table varchar2(255 char),
    primary key (position, revtype, rev, trigger_id)
);

create table ind_facts_publication (
    catalog_revision number(19,0) not null,
    generation number(19,0) not null,
    scan_published_at timestamp(9) with time zone,
    id raw(16) not null,
    source_id raw(16) not null,
    primary key (id)
);

create table ind_finding_format (
    item_order number(10,0) not null,
    match_rate number(38,2) not null,
    mean_value_score number(38,2) not null,
    score number(38,2) not null,
    blank_count number(19,0) not null,
    matched_count number(19,0) not null,
    not_matched_count number(19,0) not null,
    null_count number(19,0) not null,
    possible_count number(19,0) not null,
    sampled_count number(19,0) not null,
    tested_count number(19,0) not null,
    truncated_count number(19,0) not null,
    unsupported_count number(19,0) not null,
    finding_id raw(16) not null,
    id raw(16) not null,
    sub_type varchar2(100 char) not null,
    primary key (id)
);

create table ind_finding_format_profile (
    item_order number(10,0) not null,
    exclusive_count number(19,0) not null,
    matched_count number(19,0) not null,
    format_id raw(16) not null,
    id raw(16) not null,
    profile varchar2(20 char) not null,
    primary key (id)
);

create table ind_finding_format_reason (
    item_order number(10,0) not null,
    supports number(1,0) not null check ((supports in (0,1))),
    format_id raw(16) not null,
    id raw(16) not null,
    code varchar2(100 char) not null,
    primary key (id)
);

create table ind_finding_rec_source (
    item_order number(10,0) not null,
    id raw(16) not null,
    recognizer_id raw(16) not null,
    code varchar2(100 char) not null,
    url varchar2(2000 char) not null,
    license clob not null,
    revision clob not null,
    primary key (id)
);

create table ind_finding_recognition (
    embedded_score number(38,2),
    match_rate number(38,2) not null,
    mean_value_score number(38,2) not null,
    metadata_score number(38,2) not null,
    whole_value_score number(38,2) not null,
    ambiguous_values number(19,0) not null,
    blank_count number(19,0) not null,
    embedded_limited_rows number(19,0),
    embedded_matched_occurrences number(19,0),
    embedded_matched_rows number(19,0),
    embedded_possible_rows number(19,0),
    embedded_tested_rows number(19,0),
    matched_count number(19,0) not null,
    not_matched_count number(19,0) not null,
    null_count number(19,0) not null,
    possible_count number(19,0) not null,
    row_limited_rows number(19,0),
    row_sampled_rows number(19,0),
    sampled_count number(19,0) not null,
    tested_count number(19,0) not null,
    truncated_count number(19,0) not null,
    unsupported_count number(19,0) not null,
    id raw(16) not null,
    embedded_detector_version varchar2(50 char),
    library_version varchar2(50 char) not null,
    row_detector_version varchar2(50 char),
    main_type varchar2(100 char) not null,
    primary key (id)
);

create table ind_finding_recognizer (
    item_order number(10,0) not null,
    main_contributor number(1,0) not null check ((main_contributor in (0,1))),
    finding_id raw(16) not null,
    id raw(16) not null,
    version varchar2(50 char) not null,
    code varchar2(100 char) not null,
    sub_type varchar2(100 char) not null,
    primary key (id)
);

create table ind_finding_row_group (
    item_order number(10,0) not null,
    mean_value_score number(38,2) not null,
    score number(38,2) not null,
    ambiguous_rows number(19,0) not null,
    blank_count number(19,0) not null,
    matched_count number(19,0) not null,
    not_matched_count number(19,0) not null,
    null_count number(19,0) not null,
    possible_count number(19,0) not null,
    sampled_count number(19,0) not null,
    tested_count number(19,0) not null,
    truncated_count number(19,0) not null,
    unsupported_count number(19,0) not null,
    finding_id raw(16) not null,
    id raw(16) not null,
    rule_id raw(16) not null,
    main_type varchar2(100 char) not null,
    sub_type varchar2(100 char) not null,
    primary key (id)
);

create table ind_finding_row_member (
    item_order number(10,0) not null,
    column_version number(19,0) not null,
    column_id raw(16) not null,
    group_id raw(16) not null,
    id raw(16) not null,
    role_code varchar2(50 char) not null,
    column_name varchar2(512 char) not null,
    primary key (id)
);

create table ind_finding_row_reason (
    item_order number(10,0) not null,
    group_id raw(16) not null,
    id raw(16) not null,
    code varchar2(100 char) not null,
    primary key (id)
);

create table ind_finding_row_validator (
    item_order number(10,0) not null,
    group_id raw(16) not null,
    id raw(16) not null,
    validator_id raw(16) not null,
    primary key (id)
);

create table ind_metric_fact (
    number_value number(19,0),
    run_id raw(16) not null,
    name varchar2(40 char) not null,
    code_value varchar2(200 char),
    primary key (run_id, name)
);

create table ind_metric_run (
    duration_ms number(19,0),
    finished_at timestamp(9) with time zone,
    last_seen_at timestamp(9) with time zone not null,
    started_at timestamp(9) with time zone not null,
    id raw(16) not null,
    root_id raw(16) not null,
    source_id raw(16),
    subject_id raw(16),
    status varchar2(20 char) not null,
    kind varchar2(40 char) not null,
    root_component varchar2(40 char) not null,
    root_kind varchar2(40 char) not null,
    error_code varchar2(60 char),
    primary key (id)
);

create table ind_metric_step (
    calls number(10,0) not null,
    failures number(10,0) not null,
    first_started_at timestamp(9) with time zone not null,
    id number(19,0) not null,
    item_count number(19,0),
    last_finished_at timestamp(9) with time zone not null,
    max_ms number(19,0) not null,
    row_count number(19,0),
    total_ms number(19,0) not null,
    object_id raw(16),
    run_id raw(16) not null,
    object_kind varchar2(20 char),
    domain_code varchar2(40 char) not null,
    step_code varchar2(40 char) not null,
    part_code varchar2(120 char),
    object_name varchar2(512 char),
    primary key (id)
);

create table ind_profile_publication (
    has_values number(10,0) not null,
    published_attempt number(10,0) not null,
    run_id raw(16) not null,
    table_id raw(16) not null,
    task_id raw(16) not null,
    primary key (task_id)
);

create table ind_revision (
    created_at timestamp(9) with time zone not null,
    id number(19,0) generated by default as identity,
    run_id raw(16),
    changed_by varchar2(255 char),
    changed_by_issuer varchar2(255 char),
    primary key (id)
);

create table ind_scan_run (
    memory_low number(1,0) not null check ((memory_low in (0,1))),
    ruleset_version number(10,0),
    confirmed_at timestamp(9) with time zone,
    facts_generation number(19,0),
    finished_at timestamp(9) with time zone,
    last_heartbeat_at timestamp(9) with time zone,
    lease_until timestamp(9) with time zone,
    resumed_at timestamp(9) with time zone,
    retained_at timestamp(9) with time zone,
    run_seq number(19,0) not null,
    started_at timestamp(9) with time zone not null,
    id raw(16) not null,
    previous_run_id raw(16),
    scope_value_id raw(16) not null unique,
    server_info_value_id raw(16) unique,
    source_id raw(16) not null,
    summary_value_id raw(16) not null unique,
    confirmed_by varchar2(255 char),
    confirmed_by_issuer varchar2(255 char),
    connected_user varchar2(255 char),
    driver_version varchar2(255 char),
    error_code varchar2(255 char),
    indexer_version varchar2(255 char) not null,
    kind varchar2(255 char) not null,
    scope_hash varchar2(255 char) not null,
    status varchar2(255 char) not null,
    worker_id varchar2(255 char),
    server_version clob,
    primary key (id)
);

create table ind_scan_task (
    attempt number(10,0) not null,
    finished_at timestamp(9) with time zone,
    lease_until timestamp(9) with time zone,
    progress_done number(19,0),
    progress_total number(19,0),
    started_at timestamp(9) with time zone,
    id raw(16) not null,
    run_id raw(16) not null,
    summary_value_id raw(16) not null unique,
    target_value_id raw(16) not null unique,
    stage varchar2(40 char),
    error_code varchar2(255 char),
    status varchar2(255 char) not null,
    task_type varchar2(255 char) not null,
    work_key varchar2(255 char) not null,
    worker_id varchar2(255 char),
    primary key (id)
);

create table ind_schema_check (
    added_count number(10,0) not null,
    catalog_changed number(1,0) not null check ((catalog_changed in (0,1))),
    changes_stored number(10,0) not null,
    modified_count number(10,0) not null,
    not_observed_count number(10,0) not null,
    out_of_scope_count number(10,0) not null,
    readded_count number(10,0) not null,
    removed_count number(10,0) not null,
    schemas_done number(10,0) not null,
    schemas_total number(10,0) not null,
    unchanged_count number(10,0) not null,
    catalog_revision number(19,0),
    finished_at timestamp(9) with time zone,
    lease_until timestamp(9) with time zone,
    started_at timestamp(9) with time zone not null,
    id raw(16) not null,
    source_id raw(16) not null,
    error_code varchar2(255 char),
    status varchar2(255 char) not null,
    worker_id varchar2(255 char),
    primary key (id)
);

create table ind_schema_check_change (
    position number(10,0) not null,
    check_id raw(16) not null,
    id raw(16) not null,
    object_id raw(16),
    change_type varchar2(255 char) not null,
    object_kind varchar2(255 char) not null,
    object_name varchar2(255 char) not null,
    schema_name varchar2(255 char) not null,
    table_name varchar2(255 char),
    primary key (id)
);

create table ind_schema_check_change_field (
    position number(10,0) not null check ((position>=0)),
    change_id raw(16) not null,
    field_name varchar2(255 char) not null,
    primary key (position, change_id)
);

create table ind_schema_check_gap (
    position number(10,0) not null check ((position>=0)),
    check_id raw(16) not null,
    code varchar2(255 char) not null,
    object_kind varchar2(255 char),
    schema_name varchar2(255 char) not null,
    primary key (position, check_id)
);

create table ind_source (
    scan_on_difference number(1,0) not null check ((scan_on_difference in (0,1))),
    store_values number(1,0) not null check ((store_values in (0,1))),
    test_database number(1,0) not null check ((test_database in (0,1))),
    created_at timestamp(9) with time zone not null,
    facts_generation number(19,0) not null,
    updated_at timestamp(9) with time zone not null,
    connection_settings_value_id raw(16) not null unique,
    default_scope_value_id raw(16) not null unique,
    id raw(16) not null,
    published_run_id raw(16),
    work_generation raw(16) not null,
    check_schedule varchar2(255 char),
    engine varchar2(255 char) not null,
    environment varchar2(255 char) not null,
    logical_key varchar2(255 char),
    name varchar2(255 char) not null unique,
    secret_ref varchar2(255 char),
    primary key (id)
);

create table ind_source_aud (
    revtype number(3,0),
    scan_on_difference number(1,0) check ((scan_on_difference in (0,1))),
    store_values number(1,0) check ((store_values in (0,1))),
    test_database number(1,0) check ((test_database in (0,1))),
    created_at timestamp(9) with time zone,
    rev number(19,0) not null,
    revend number(19,0),
    updated_at timestamp(9) with time zone,
    connection_settings_value_id raw(16),
    default_scope_value_id raw(16),
    id raw(16) not null,
    check_schedule varchar2(255 char),
    engine varchar2(255 char),
    environment varchar2(255 char),
    logical_key varchar2(255 char),
    name varchar2(255 char),
    secret_ref varchar2(255 char),
    primary key (rev, id)
);

create table ind_v_attribute_query (
    v_decimal_number number(38,18),
    v_integer_number number(38,0),
    id raw(16) not null,
    v_name_key varchar2(500 char),
    primary key (id)
);

create table ind_v_attribute_value (
    item_order number(10,0),
    v_boolean_value number(1,0) check ((v_boolean_value in (0,1))),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_kind varchar2(1000 char),
    v_decimal_value clob,
    v_integer_value clob,
    v_name clob,
    v_text_value clob,
    primary key (id)
);

create table ind_v_connection_settings (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_url clob,
    v_user clob,
    primary key (id)
);

create table ind_v_detail (
    v_bucket_fraction number(38,18),
    v_cached number(1,0) check ((v_cached in (0,1))),
    v_cumulative_fraction number(38,18),
    v_distinct_in_bucket number(38,18),
    v_distinct_match_ratio number(38,18),
    v_inherited number(1,0) check ((v_inherited in (0,1))),
    v_match_ratio number(38,18),
    v_numeric number(1,0) check ((v_numeric in (0,1))),
    v_parent_fully_covered number(1,0) check ((v_parent_fully_covered in (0,1))),
    v_row_security number(1,0) check ((v_row_security in (0,1))),
    v_score number(38,18),
    v_timestamp_unknown number(1,0) check ((v_timestamp_unknown in (0,1))),
    v_unique_in_sample number(1,0) check ((v_unique_in_sample in (0,1))),
    v_value_encoding_unsupported number(1,0) check ((v_value_encoding_unsupported in (0,1))),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_cut_values number(19,0),
    v_distinct_matched_keys number(19,0),
    v_distinct_tested_keys number(19,0),
    v_max number(19,0),
    v_median number(19,0),
    v_other number(19,0),
    v_p95 number(19,0),
    v_parent_duplicate_keys number(19,0),
    v_parent_rows number(19,0),
    v_parents_without_children number(19,0),
    v_partial_null_keys number(19,0),
    v_sample_seed number(19,0),
    v_sampled_rows number(19,0),
    v_table_rows number(19,0),
    v_vendor_code number(19,0),
    buckets_id raw(16) unique,
    id raw(16) not null,
    stats_stale_id raw(16) unique,
    v_engine varchar2(1000 char),
    v_histogram_type varchar2(1000 char),
    v_method varchar2(1000 char),
    v_population varchar2(1000 char),
    v_reason varchar2(1000 char),
    v_sample_end varchar2(1000 char),
    v_sample_method varchar2(1000 char),
    v_source varchar2(1000 char),
    v_sql_state varchar2(1000 char),
    v_statistics_status varchar2(1000 char),
    v_verdict varchar2(1000 char),
    primary key (id)
);

create table ind_v_detail_buckets (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_detail_buckets_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_detail_reasons (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_value clob,
    primary key (id)
);

create table ind_v_extras (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_extras_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    v_value clob,
    primary key (id)
);

create table ind_v_reasons (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_reasons_against (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_value clob,
    primary key (id)
);

create table ind_v_reasons_for (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_value clob,
    primary key (id)
);

create table ind_v_run_summary (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_schemas number(19,0),
    id raw(16) not null,
    measurements_id raw(16) unique,
    options_id raw(16) unique,
    profiles_id raw(16) unique,
    progress_id raw(16) unique,
    relationships_id raw(16) unique,
    retries_id raw(16) unique,
    totals_id raw(16) unique,
    workers_id raw(16) unique,
    primary key (id)
);

create table ind_v_run_summary_coverage_gaps (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_kind varchar2(1000 char),
    v_reason varchar2(1000 char),
    v_schema varchar2(1000 char),
    v_status varchar2(1000 char),
    primary key (id)
);

create table ind_v_run_summary_failed_tasks (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_task varchar2(1000 char),
    v_code clob,
    primary key (id)
);

create table ind_v_run_summary_held (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_reason varchar2(1000 char),
    v_schema varchar2(1000 char),
    primary key (id)
);

create table ind_v_run_summary_measurements (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_measurements_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_options (
    v_exact_counts number(1,0) check ((v_exact_counts in (0,1))),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_check_rows number(19,0),
    v_check_timeout_seconds number(19,0),
    v_count_timeout_seconds number(19,0),
    v_sample_rows number(19,0),
    v_sample_seed number(19,0),
    v_sample_timeout_seconds number(19,0),
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_profiles (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_findings number(19,0),
    v_tables number(19,0),
    v_value_rows number(19,0),
    id raw(16) not null,
    samples_id raw(16) unique,
    value_retention_id raw(16) unique,
    values_id raw(16) unique,
    primary key (id)
);

create table ind_v_run_summary_profiles_samples (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_profiles_samples_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_profiles_value_retention (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_deleted_rows number(19,0),
    v_deleted_runs number(19,0),
    v_keep_runs number(19,0),
    v_kept_runs number(19,0),
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_profiles_values (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_profiles_values_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_progress (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_cancelled number(19,0),
    v_done number(19,0),
    v_failed number(19,0),
    v_held number(19,0),
    v_pending number(19,0),
    v_running number(19,0),
    v_tasks number(19,0),
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    candidates_id raw(16) unique,
    id raw(16) not null,
    keys_id raw(16) unique,
    links_id raw(16) unique,
    options_id raw(16) unique,
    primary key (id)
);

create table ind_v_run_summary_relationships_candidates (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_keys number(19,0),
    v_links number(19,0),
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_added number(19,0),
    v_checked number(19,0),
    v_modified number(19,0),
    v_readded number(19,0),
    v_rechecked number(19,0),
    v_unchanged number(19,0),
    checks_id raw(16) unique,
    id raw(16) not null,
    reasons_id raw(16) unique,
    skipped_id raw(16) unique,
    verdicts_id raw(16) unique,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_checks (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_checks_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons_entr_f2ad47e132 (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    value_id raw(16) unique,
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_reasons_entries_value (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_skipped (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_skipped_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_verdicts (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_keys_verdicts_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_links (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_added number(19,0),
    v_checked number(19,0),
    v_modified number(19,0),
    v_readded number(19,0),
    v_rechecked number(19,0),
    v_unchanged number(19,0),
    checks_id raw(16) unique,
    id raw(16) not null,
    reasons_id raw(16) unique,
    skipped_id raw(16) unique,
    verdicts_id raw(16) unique,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_checks (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_checks_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons_ent_fdd6069837 (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    value_id raw(16) unique,
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_reasons_entries_value (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_skipped (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_skipped_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_verdicts (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_relationships_links_verdicts_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_relationships_options (
    v_exact_counts number(1,0) check ((v_exact_counts in (0,1))),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_check_rows number(19,0),
    v_check_timeout_seconds number(19,0),
    v_count_timeout_seconds number(19,0),
    v_sample_rows number(19,0),
    v_sample_seed number(19,0),
    v_sample_timeout_seconds number(19,0),
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_retries (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_retries_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_run_summary_totals (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_added number(19,0),
    v_modified number(19,0),
    v_not_observed number(19,0),
    v_out_of_scope number(19,0),
    v_readded number(19,0),
    v_removed number(19,0),
    v_unchanged number(19,0),
    id raw(16) not null,
    primary key (id)
);

create table ind_v_run_summary_warnings (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_value clob,
    primary key (id)
);

create table ind_v_run_summary_workers (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_allowed number(19,0),
    v_configured number(19,0),
    v_timeouts number(19,0),
    v_used number(19,0),
    id raw(16) not null,
    primary key (id)
);

create table ind_v_scope (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_scope_exclusions (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    column_id raw(16) unique,
    id raw(16) not null,
    owner_id raw(16),
    schema_id raw(16) unique,
    table_id raw(16) unique,
    primary key (id)
);

create table ind_v_scope_exclusions_column (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_match_type varchar2(1000 char),
    v_pattern varchar2(1000 char),
    primary key (id)
);

create table ind_v_scope_exclusions_schema (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_match_type varchar2(1000 char),
    v_pattern varchar2(1000 char),
    primary key (id)
);

create table ind_v_scope_exclusions_table (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_match_type varchar2(1000 char),
    v_pattern varchar2(1000 char),
    primary key (id)
);

create table ind_v_scope_inclusions (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    column_id raw(16) unique,
    id raw(16) not null,
    owner_id raw(16),
    schema_id raw(16) unique,
    table_id raw(16) unique,
    primary key (id)
);

create table ind_v_scope_inclusions_column (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_match_type varchar2(1000 char),
    v_pattern varchar2(1000 char),
    primary key (id)
);

create table ind_v_scope_inclusions_schema (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_match_type varchar2(1000 char),
    v_pattern varchar2(1000 char),
    primary key (id)
);

create table ind_v_scope_inclusions_table (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_match_type varchar2(1000 char),
    v_pattern varchar2(1000 char),
    primary key (id)
);

create table ind_v_server_info (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_major_version number(19,0),
    v_minor_version number(19,0),
    database_identity_id raw(16) unique,
    extras_id raw(16) unique,
    id raw(16) not null,
    name_rules_id raw(16) unique,
    v_connected_user varchar2(1000 char),
    v_driver_version varchar2(1000 char),
    v_engine varchar2(1000 char),
    v_character_set clob,
    v_database_name clob,
    v_driver_name clob,
    v_product_name clob,
    v_product_version clob,
    primary key (id)
);

create table ind_v_server_info_database_identity (
    v_exact number(1,0) check ((v_exact in (0,1))),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_value clob,
    primary key (id)
);

create table ind_v_server_info_extras (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_server_info_extras_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    v_value clob,
    primary key (id)
);

create table ind_v_server_info_name_rules (
    v_column_names_ignore_case number(1,0) check ((v_column_names_ignore_case in (0,1))),
    v_schema_names_ignore_case number(1,0) check ((v_schema_names_ignore_case in (0,1))),
    v_table_names_ignore_case number(1,0) check ((v_table_names_ignore_case in (0,1))),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_server_info_warnings (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_value clob,
    primary key (id)
);

create table ind_v_task_summary (
    v_held number(1,0) check ((v_held in (0,1))),
    v_listed_flag number(1,0) check ((v_listed_flag in (0,1))),
    v_removal_ratio number(38,18),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_active_inferred_keys number(19,0),
    v_active_inferred_links number(19,0),
    v_added number(19,0),
    v_checked number(19,0),
    v_columns number(19,0),
    v_comparisons number(19,0),
    v_counters number(19,0),
    v_dropped_by_cap number(19,0),
    v_elapsed_ms number(19,0),
    v_findings number(19,0),
    v_foreign_keys number(19,0),
    v_ignored number(19,0),
    v_key_candidates number(19,0),
    v_key_tables number(19,0),
    v_link_candidates number(19,0),
    v_link_tables number(19,0),
    v_linked number(19,0),
    v_listed_count number(19,0),
    v_live_before number(19,0),
    v_measurements number(19,0),
    v_modified number(19,0),
    v_not_observed number(19,0),
    v_observed number(19,0),
    v_out_of_scope number(19,0),
    v_parent_keys number(19,0),
    v_range_columns number(19,0),
    v_readded number(19,0),
    v_rechecked number(19,0),
    v_removed number(19,0),
    v_schemas number(19,0),
    v_sequences number(19,0),
    v_stale_findings number(19,0),
    v_stats_columns number(19,0),
    v_tables number(19,0),
    v_type_value_columns number(19,0),
    v_unchanged number(19,0),
    v_value_rows number(19,0),
    v_writes number(19,0),
    checks_id raw(16) unique,
    coverage_id raw(16) unique,
    id raw(16) not null,
    reasons_id raw(16) unique,
    sample_id raw(16) unique,
    skipped_id raw(16) unique,
    statuses_id raw(16) unique,
    verdicts_id raw(16) unique,
    v_hold_reason varchar2(1000 char),
    v_kind varchar2(1000 char),
    v_method varchar2(1000 char),
    v_schema varchar2(1000 char),
    v_table varchar2(1000 char),
    v_values varchar2(1000 char),
    primary key (id)
);

create table ind_v_task_summary_checks (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_task_summary_checks_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_task_summary_coverage (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_task_summary_coverage_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    value_id raw(16) unique,
    v_key clob,
    primary key (id)
);

create table ind_v_task_summary_coverage_entries_value (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_count number(19,0),
    id raw(16) not null,
    v_status varchar2(1000 char),
    v_detail clob,
    primary key (id)
);

create table ind_v_task_summary_reasons (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_task_summary_reasons_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    value_id raw(16) unique,
    v_key clob,
    primary key (id)
);

create table ind_v_task_summary_reasons_entries_value (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_task_summary_reasons_entries_value_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_task_summary_sample (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_rows number(19,0),
    v_seed number(19,0),
    id raw(16) not null,
    v_method varchar2(1000 char),
    v_reason varchar2(1000 char),
    v_status varchar2(1000 char),
    primary key (id)
);

create table ind_v_task_summary_statuses (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_task_summary_statuses_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_task_summary_verdicts (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_v_task_summary_verdicts_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_v_task_target (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    v_kind varchar2(1000 char),
    v_method varchar2(1000 char),
    v_schema varchar2(1000 char),
    v_table varchar2(1000 char),
    primary key (id)
);

create table ind_measurement (
    id raw(16) not null,
    run_id raw(16) not null,
    object_id raw(16) not null,
    object_version number(19,0) not null,
    metric varchar2(255 char) not null,
    method varchar2(255 char) not null,
    status varchar2(255 char) not null,
    value number,
    denominator number(19,0),
    unit varchar2(255 char),
    measured_at timestamp(9) with time zone not null,
    stats_as_of timestamp(9) with time zone,
    detail_value_id raw(16),
    primary key (id),
    constraint uk_ind_measurement_key unique (run_id, object_id, metric, method)
);

create table ind_finding (
    id raw(16) not null,
    run_id raw(16) not null,
    column_id raw(16) not null,
    column_version number(19,0) not null,
    domain_code varchar2(255 char) not null,
    variant varchar2(255 char),
    detector_version varchar2(255 char),
    score number,
    matched_count number(19,0),
    tested_count number(19,0),
    reasons_value_id raw(16),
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

