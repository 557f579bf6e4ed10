select d.owner, d.name, d.referenced_owner, d.referenced_name
from all_dependencies d
where d.owner = ? and d.type = 'TRIGGER' and d.referenced_type = 'SEQUENCE'
