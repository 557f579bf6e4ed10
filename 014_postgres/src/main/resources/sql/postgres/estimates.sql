select c.relname as table_name,
       case when c.reltuples < 0 then -1 else c.reltuples::bigint end as estimate,
       greatest(st.last_analyze, st.last_autoanalyze, st.last_vacuum, st.last_autovacuum)
           as stats_time,
       c.relrowsecurity as row_security
from pg_catalog.pg_class c
join pg_catalog.pg_namespace n on n.oid = c.relnamespace
left join pg_catalog.pg_stat_all_tables st on st.relid = c.oid
where n.nspname = ? and c.relkind in ('r', 'p', 'f', 'm')
order by c.relname
