select count(*)
from all_tab_cols c
where c.owner = ? and c.user_generated = 'YES' and c.data_type_owner is not null
