select distinct on (s.attname)
       s.attname as column_name,
       s.inherited,
       s.null_frac,
       s.avg_width,
       s.correlation,
       s.n_distinct,
       c.reltuples,
       greatest(st.last_analyze, st.last_autoanalyze) as stats_as_of,
       pg_catalog.json_build_object(
           'null_frac', s.null_frac, 'avg_width', s.avg_width, 'n_distinct', s.n_distinct,
           'correlation', s.correlation, 'inherited', s.inherited,
           'most_common_vals', s.most_common_vals::text,
           'most_common_freqs', s.most_common_freqs,
           'histogram_bounds', s.histogram_bounds::text)::text as native_json
from pg_catalog.pg_stats s
join pg_catalog.pg_namespace n on n.nspname = s.schemaname
join pg_catalog.pg_class c on c.relnamespace = n.oid and c.relname = s.tablename
left join pg_catalog.pg_stat_all_tables st on st.relid = c.oid
where s.schemaname = ? and s.tablename = ?
order by s.attname, s.inherited
