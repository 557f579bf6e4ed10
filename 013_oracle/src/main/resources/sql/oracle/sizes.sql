with segments as (
    select s.segment_name, s.segment_type, sum(s.bytes) as bytes
    from dba_segments s
    where s.owner = ?
    group by s.segment_name, s.segment_type)
select t.table_name, t.partitioned, t.iot_type,
       case when x.table_name is not null then 'Y' else 'N' end as external,
       coalesce((select sum(g.bytes) from segments g
                 where g.segment_name = t.table_name and g.segment_type = 'TABLE'), 0) as table_bytes,
       coalesce((select sum(g.bytes) from all_indexes i
                 join segments g on g.segment_name = i.index_name and g.segment_type = 'INDEX'
                 where i.owner = t.owner and i.table_owner = t.owner and i.table_name = t.table_name
                   and i.index_type <> 'LOB'), 0) as index_bytes,
       coalesce((select sum(g.bytes) from all_lobs l
                 join segments g on g.segment_name in (l.segment_name, l.index_name)
                     and g.segment_type in ('LOBSEGMENT', 'LOBINDEX')
                 where l.owner = t.owner and l.table_name = t.table_name), 0) as lob_bytes
from all_tables t
left join all_external_tables x on x.owner = t.owner and x.table_name = t.table_name
where t.owner = ?
order by t.table_name
