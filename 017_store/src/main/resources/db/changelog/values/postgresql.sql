create table ind_val_v_attribute_query (
    v_decimal_number numeric(38,18),
    v_integer_number numeric(38,0),
    id uuid not null,
    v_name_key varchar(500),
    primary key (id)
);

create table ind_val_v_attribute_value (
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

create table ind_val_v_payload (
    v_bucket_fraction numeric(38,18),
    v_complete boolean,
    v_cumulative_fraction numeric(38,18),
    v_distinct_in_bucket numeric(38,18),
    v_inherited boolean,
    null_fields bigint not null,
    present_fields bigint not null,
    v_format_version bigint,
    v_measured_at timestamp(6) with time zone,
    v_stats_as_of timestamp(6) with time zone,
    column_statistics_id uuid unique,
    detail_id uuid unique,
    endpoints_id uuid unique,
    id uuid not null,
    metrics_id uuid unique,
    native_id uuid unique,
    v_engine varchar(1000),
    v_histogram_type varchar(1000),
    v_measured_at_wire varchar(1000),
    v_method varchar(1000),
    v_ordering varchar(1000),
    v_population varchar(1000),
    v_reason varchar(1000),
    v_selector varchar(1000),
    v_source varchar(1000),
    v_stats_as_of_wire varchar(1000),
    v_status varchar(1000),
    v_histogram_raw text,
    v_native_json text,
    primary key (id)
);

create table ind_val_v_payload_detail (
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

create table ind_val_v_payload_detail_buckets (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_val_v_payload_detail_buckets_entries (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    v_value bigint,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_val_v_payload_detail_reasons (
    item_order integer,
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_value text,
    primary key (id)
);

create table ind_val_v_payload_metrics (
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    primary key (id)
);

create table ind_val_v_payload_metrics_entries (
    item_order integer,
    v_value numeric(38,18),
    null_fields bigint not null,
    present_fields bigint not null,
    id uuid not null,
    owner_id uuid,
    v_key text,
    primary key (id)
);

create table ind_value (
    run_id uuid not null,
    column_id uuid not null,
    kind varchar(40) not null,
    position integer not null,
    value_text text,
    is_null boolean not null,
    truncated boolean not null,
    frequency bigint,
    origin varchar(40) not null,
    frequency_value numeric,
    frequency_basis varchar(255),
    stats_as_of timestamp(6) with time zone,
    payload_value_id uuid,
    evidence_method varchar(255),
    sample_selector varchar(255),
    sample_ordering varchar(255),
    frequency_population varchar(255),
    histogram_type varchar(255),
    inherited_stats boolean,
    cumulative_fraction numeric,
    distinct_in_bucket numeric,
    bucket_fraction numeric,
    snapshot_version integer,
    snapshot_complete boolean,
    statistics_status varchar(255),
    source_engine varchar(255),
    statistics_source varchar(255),
    statistics_reason varchar(4000),
    statistics_measured_at timestamp(6) with time zone,
    profile_attempt integer not null
);

alter table ind_val_v_attribute_query add constraint fk18mdh05qpocku00vtf9186qwh foreign key (id) references ind_val_v_attribute_value on delete cascade;

alter table ind_val_v_attribute_value add constraint fk63lmn1n9f06ein7jys1pgvsnr foreign key (owner_id) references ind_val_v_attribute_value on delete cascade;

alter table ind_val_v_payload add constraint fkbyrdxj5w8oktd3947ij660s2g foreign key (column_statistics_id) references ind_val_v_attribute_value;

alter table ind_val_v_payload add constraint fkhfkrijbl5f2y8q30rms2jsx35 foreign key (detail_id) references ind_val_v_payload_detail;

alter table ind_val_v_payload add constraint fkdp8lxq6hq4ba90r0dkkrlbqdr foreign key (endpoints_id) references ind_val_v_attribute_value;

alter table ind_val_v_payload add constraint fkoqrofltqg55pv821g182yk51k foreign key (metrics_id) references ind_val_v_payload_metrics;

alter table ind_val_v_payload add constraint fkb0ywrmlq2h7vapvbu0s4tv9tx foreign key (native_id) references ind_val_v_attribute_value;

alter table ind_val_v_payload_detail add constraint fk3qso3jncg638he268qp90t6q4 foreign key (buckets_id) references ind_val_v_payload_detail_buckets;

alter table ind_val_v_payload_detail add constraint fkee0lfk8r0me91iliunke45jep foreign key (stats_stale_id) references ind_val_v_attribute_value;

alter table ind_val_v_payload_detail_buckets_entries add constraint fke8xy5nkkjnb7h9isougqarmhv foreign key (owner_id) references ind_val_v_payload_detail_buckets on delete cascade;

alter table ind_val_v_payload_detail_reasons add constraint fk9cdct5fwqtfms8am9jp24pe6x foreign key (owner_id) references ind_val_v_payload_detail on delete cascade;

alter table ind_val_v_payload_metrics_entries add constraint fkolqnviaq0x09gexsi36460tdi foreign key (owner_id) references ind_val_v_payload_metrics on delete cascade;

alter table ind_value add constraint fk_ind_value_payload foreign key (payload_value_id) references ind_val_v_payload;

create index ix_ind_value_column on ind_value (run_id, column_id, profile_attempt);

