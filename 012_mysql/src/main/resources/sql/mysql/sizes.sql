select table_name as table_name, engine as engine, data_length as table_bytes,
       index_length as index_bytes
from information_schema.TABLES
where table_schema = ? and table_type <> 'VIEW'
order by table_name
