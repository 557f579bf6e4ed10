select o.name as table_name, sum(p.rows) as estimated_rows
from sys.objects o
join sys.schemas s on s.schema_id = o.schema_id
join sys.partitions p on p.object_id = o.object_id and p.index_id in (0, 1)
where s.name = ? and o.type = 'U' and o.is_ms_shipped = 0
group by o.name
order by o.name
