select c.relname as sequence_name,
       pg_catalog.format_type(s.seqtypid, null) as data_type,
       s.seqstart::text as start_value,
       s.seqincrement::text as increment,
       s.seqmin::text as min_value,
       s.seqmax::text as max_value,
       s.seqcycle as cycle,
       s.seqcache as cache_size,
       c.oid::text as native_id,
       pg_catalog.obj_description(c.oid, 'pg_class') as sequence_comment,
       pg_catalog.pg_get_userbyid(c.relowner) as owner,
       c.relpersistence::text as persistence
from pg_catalog.pg_sequence s
join pg_catalog.pg_class c on c.oid = s.seqrelid
join pg_catalog.pg_namespace n on n.oid = c.relnamespace
where n.nspname = ?
order by c.relname
