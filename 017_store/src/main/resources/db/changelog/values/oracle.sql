create table ind_val_v_attribute_query (
    v_decimal_number number(38,18),
    v_integer_number number(38,0),
    id raw(16) not null,
    v_name_key varchar2(500 char),
    primary key (id)
);

create table ind_val_v_attribute_value (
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

create table ind_val_v_payload (
    v_bucket_fraction number(38,18),
    v_complete number(1,0) check ((v_complete in (0,1))),
    v_cumulative_fraction number(38,18),
    v_distinct_in_bucket number(38,18),
    v_inherited number(1,0) check ((v_inherited in (0,1))),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_format_version number(19,0),
    v_measured_at timestamp(9) with time zone,
    v_stats_as_of timestamp(9) with time zone,
    column_statistics_id raw(16) unique,
    detail_id raw(16) unique,
    endpoints_id raw(16) unique,
    id raw(16) not null,
    metrics_id raw(16) unique,
    native_id raw(16) unique,
    v_engine varchar2(1000 char),
    v_histogram_type varchar2(1000 char),
    v_measured_at_wire varchar2(1000 char),
    v_method varchar2(1000 char),
    v_ordering varchar2(1000 char),
    v_population varchar2(1000 char),
    v_reason varchar2(1000 char),
    v_selector varchar2(1000 char),
    v_source varchar2(1000 char),
    v_stats_as_of_wire varchar2(1000 char),
    v_status varchar2(1000 char),
    v_histogram_raw clob,
    v_native_json clob,
    primary key (id)
);

create table ind_val_v_payload_detail (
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

create table ind_val_v_payload_detail_buckets (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_val_v_payload_detail_buckets_entries (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    v_value number(19,0),
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_val_v_payload_detail_reasons (
    item_order number(10,0),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_value clob,
    primary key (id)
);

create table ind_val_v_payload_metrics (
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    primary key (id)
);

create table ind_val_v_payload_metrics_entries (
    item_order number(10,0),
    v_value number(38,18),
    null_fields number(19,0) not null,
    present_fields number(19,0) not null,
    id raw(16) not null,
    owner_id raw(16),
    v_key clob,
    primary key (id)
);

create table ind_value (
    run_id raw(16) not null,
    column_id raw(16) not null,
    kind varchar2(40 char) not null,
    position number(10,0) not null,
    value_text clob,
    is_null number(1,0) not null,
    truncated number(1,0) not null,
    frequency number(19,0),
    origin varchar2(40 char) not null,
    frequency_value number,
    frequency_basis varchar2(255 char),
    stats_as_of timestamp(9) with time zone,
    payload_value_id raw(16),
    evidence_method varchar2(255 char),
    sample_selector varchar2(255 char),
    sample_ordering varchar2(255 char),
    frequency_population varchar2(255 char),
    histogram_type varchar2(255 char),
    inherited_stats number(1,0),
    cumulative_fraction number,
    distinct_in_bucket number,
    bucket_fraction number,
    snapshot_version number(10,0),
    snapshot_complete number(1,0),
    statistics_status varchar2(255 char),
    source_engine varchar2(255 char),
    statistics_source varchar2(255 char),
    statistics_reason varchar2(4000 char),
    statistics_measured_at timestamp(9) with time zone,
    profile_attempt number(10,0) not null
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

