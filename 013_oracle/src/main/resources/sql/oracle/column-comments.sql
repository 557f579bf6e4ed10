select c.table_name, c.column_name, c.comments
from all_col_comments c
where c.owner = ? and c.comments is not null
