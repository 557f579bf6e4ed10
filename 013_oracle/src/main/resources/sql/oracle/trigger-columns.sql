select c.trigger_owner, c.trigger_name, c.column_name
from all_trigger_cols c
where c.table_owner = ? and c.column_usage like '%OUT%'
