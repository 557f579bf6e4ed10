select s.schema_name as schema_name,
       s.default_character_set_name as charset,
       s.default_collation_name as collation,
       s.default_encryption as encryption,
       e.options as options
from information_schema.SCHEMATA s
left join information_schema.SCHEMATA_EXTENSIONS e on e.schema_name = s.schema_name
where s.schema_name not in ('information_schema', 'performance_schema', 'mysql', 'sys')
order by s.schema_name
