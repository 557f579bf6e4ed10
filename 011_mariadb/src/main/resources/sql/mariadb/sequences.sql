select t.table_name as sequence_name,
       t.table_comment as table_comment,
       c.data_type as data_type,
       c.column_type as column_type
from information_schema.TABLES t
left join information_schema.COLUMNS c
  on c.table_schema = t.table_schema and c.table_name = t.table_name
 and c.column_name = 'minimum_value'
where t.table_schema = ? and t.table_type = 'SEQUENCE'
order by t.table_name
