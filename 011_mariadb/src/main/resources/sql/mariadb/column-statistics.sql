select s.column_name as column_name,
       s.hist_type as hist_type,
       s.nulls_ratio as nulls_ratio,
       s.avg_length as avg_length,
       s.avg_frequency as avg_frequency,
       s.hist_size as hist_size,
       t.cardinality as cardinality,
       hex(s.min_value) as min_raw,
       hex(s.max_value) as max_raw,
       json_object('nulls_ratio', s.nulls_ratio, 'avg_length', s.avg_length,
                   'avg_frequency', s.avg_frequency, 'hist_size', s.hist_size,
                   'hist_type', s.hist_type, 'cardinality', t.cardinality) as native_json,
       case when s.hist_type = 'JSON_HB' then convert(s.histogram using utf8mb4)
            else hex(s.histogram) end as histogram_raw
from mysql.column_stats s
left join mysql.table_stats t on t.db_name = s.db_name and t.table_name = s.table_name
where s.db_name = ? and s.table_name = ?
order by s.column_name
