select table_name as table_name, auto_increment as auto_increment
from information_schema.TABLES
where table_schema = ? and table_type <> 'VIEW'
order by table_name
