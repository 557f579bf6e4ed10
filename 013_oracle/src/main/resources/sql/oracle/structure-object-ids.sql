select o.object_type, o.object_name, to_char(o.object_id), o.status
from all_objects o
where o.owner = ?
  and o.object_type in ('TABLE', 'VIEW', 'MATERIALIZED VIEW', 'INDEX', 'SEQUENCE', 'TRIGGER')
