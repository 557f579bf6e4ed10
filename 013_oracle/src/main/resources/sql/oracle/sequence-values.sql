select s.sequence_name, s.last_number
from all_sequences s
where s.sequence_owner = ?
order by s.sequence_name
