select s.schema_name as schema_name,
       s.default_character_set_name as charset,
       s.default_collation_name as collation,
       coalesce(/*!80016 s.default_encryption, */ null) as encryption,
       coalesce(/*!80022 e.options, */ null) as options
from information_schema.SCHEMATA s
/*!80022 left join information_schema.SCHEMATA_EXTENSIONS e on e.schema_name = s.schema_name */
where s.schema_name not in ('information_schema', 'performance_schema', 'mysql', 'sys')
order by s.schema_name
