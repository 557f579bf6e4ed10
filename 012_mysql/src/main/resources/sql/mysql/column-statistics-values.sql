select s.column_name as column_name,
       s.histogram ->> '$."histogram-type"' as histogram_type,
       b.value_a as value_a,
       b.value_b as value_b,
       b.value_c as value_c,
       b.value_d as value_d,
       c.character_set_name as character_set_name
from information_schema.COLUMN_STATISTICS s
join information_schema.COLUMNS c
  on c.table_schema = s.schema_name and c.table_name = s.table_name
 and c.column_name = s.column_name
cross join json_table(s.histogram, '$.buckets[*]' columns (
    ord for ordinality,
    value_a text path '$[0]',
    value_b text path '$[1]',
    value_c text path '$[2]',
    value_d text path '$[3]')) b
where s.schema_name = ? and s.table_name = ?
order by s.column_name, b.ord
