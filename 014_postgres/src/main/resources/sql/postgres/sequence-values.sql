select c.relname as sequence_name,
       pg_catalog.has_sequence_privilege(c.oid, 'SELECT,USAGE') as readable,
       case when pg_catalog.has_sequence_privilege(c.oid, 'SELECT,USAGE')
            then pg_catalog.pg_sequence_last_value(c.oid)::text end as last_value,
       s.seqstart::text as start_value,
       s.seqincrement::text as increment
from pg_catalog.pg_sequence s
join pg_catalog.pg_class c on c.oid = s.seqrelid
join pg_catalog.pg_namespace n on n.oid = c.relnamespace
where n.nspname = ?
order by c.relname
