select table_name as table_name, table_rows as estimate, cast(null as datetime) as stats_time
from information_schema.TABLES
where table_schema = ? and table_type <> 'VIEW'
order by table_name
