select c.relname as table_name,
       c.relkind::text as relkind,
       case when c.relkind in ('r', 'm') then pg_catalog.pg_table_size(c.oid) end as table_size,
       case when c.relkind in ('r', 'm') then pg_catalog.pg_indexes_size(c.oid) end as index_bytes,
       case when c.reltoastrelid <> 0 then pg_catalog.pg_total_relation_size(c.reltoastrelid)
            else 0 end as lob_bytes
from pg_catalog.pg_class c
join pg_catalog.pg_namespace n on n.oid = c.relnamespace
where n.nspname = ? and c.relkind in ('r', 'p', 'f', 'm')
order by c.relname
