select o.name as table_name,
       coalesce(sum(case when p.index_id in (0, 1) and a.type in (1, 3) then a.total_pages end), 0) * 8192
           as table_bytes,
       coalesce(sum(case when p.index_id > 1 and a.type in (1, 3) then a.total_pages end), 0) * 8192
           as index_bytes,
       coalesce(sum(case when a.type = 2 then a.total_pages end), 0) * 8192 as lob_bytes
from sys.objects o
join sys.schemas s on s.schema_id = o.schema_id
join sys.partitions p on p.object_id = o.object_id
join sys.allocation_units a on a.container_id = case when a.type = 2 then p.partition_id else p.hobt_id end
where s.name = ? and o.type = 'U' and o.is_ms_shipped = 0
group by o.name
order by o.name
