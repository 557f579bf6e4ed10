select s.column_name as column_name,
       b.start_text as start_text,
       b.end_text as end_text,
       b.bucket_fraction as bucket_fraction,
       b.distinct_values as distinct_values
from mysql.column_stats s,
     json_table(s.histogram, '$.histogram_hb[*]' columns (
         ord for ordinality,
         start_text text path '$.start',
         end_text text path '$.end',
         bucket_fraction decimal(30, 20) path '$.size',
         distinct_values bigint path '$.ndv')) b
where s.db_name = ? and s.table_name = ? and s.hist_type = 'JSON_HB'
order by s.column_name, b.ord
