select table_rows as estimate, cast(null as datetime) as stats_time
from information_schema.TABLES
where table_schema = ? and table_name = ? and table_type <> 'VIEW'
