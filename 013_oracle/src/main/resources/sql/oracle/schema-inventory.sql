select o.owner, o.object_type, count(*)
from all_objects o
where o.object_type in ('TABLE', 'VIEW', 'MATERIALIZED VIEW', 'SEQUENCE')
  and o.secondary = 'N' and o.object_name not like 'BIN$%'
group by o.owner, o.object_type
