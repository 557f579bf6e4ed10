select column_name as column_name,
       histogram ->> '$."histogram-type"' as histogram_type,
       cast(histogram ->> '$."null-values"' as decimal(30, 20)) as null_fraction,
       cast(histogram ->> '$."sampling-rate"' as decimal(30, 20)) as sampling_rate,
       json_length(histogram -> '$.buckets') as bucket_count,
       histogram ->> '$."last-updated"' as stats_as_of,
       cast(histogram as char) as native_json
from information_schema.COLUMN_STATISTICS
where schema_name = ? and table_name = ?
order by column_name
