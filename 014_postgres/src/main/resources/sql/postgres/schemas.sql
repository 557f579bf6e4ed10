select n.nspname as schema_name,
       n.oid::text as native_id,
       pg_catalog.obj_description(n.oid, 'pg_namespace') as schema_comment,
       pg_catalog.pg_get_userbyid(n.nspowner) as owner
from pg_catalog.pg_namespace n
where n.nspname not in ('pg_catalog', 'information_schema')
  and n.nspname not like 'pg\_toast%'
  and n.nspname not like 'pg\_temp\_%'
order by n.nspname
