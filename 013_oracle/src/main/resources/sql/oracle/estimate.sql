select t.table_name, s.num_rows, s.last_analyzed, s.stale_stats,
       case when exists (
           select 1 from all_policies p where p.object_owner = t.owner and p.object_name = t.table_name
       ) then 'Y' else 'N' end as row_security
from all_tables t
left join all_tab_statistics s on s.owner = t.owner and s.table_name = t.table_name
    and s.object_type = 'TABLE'
where t.owner = ? and t.table_name = ?
