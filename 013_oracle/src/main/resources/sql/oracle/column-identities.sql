select i.table_name, i.column_name, i.generation_type, i.sequence_name, i.identity_options
from all_tab_identity_cols i
where i.owner = ?
