select u.username as schema_name, to_char(u.user_id) as native_id
from all_users u
where u.oracle_maintained = 'N'
order by u.username
