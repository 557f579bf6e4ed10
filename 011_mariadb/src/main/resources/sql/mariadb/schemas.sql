select schema_name as schema_name,
       schema_comment as schema_comment,
       default_character_set_name as charset,
       default_collation_name as collation
from information_schema.SCHEMATA
where schema_name not in ('information_schema', 'performance_schema', 'mysql', 'sys')
order by schema_name
