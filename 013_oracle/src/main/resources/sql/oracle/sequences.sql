select s.sequence_name, s.increment_by, s.min_value, s.max_value, s.cycle_flag, s.cache_size,
       s.order_flag, s.session_flag
from all_sequences s
where s.sequence_owner = ?
order by s.sequence_name
