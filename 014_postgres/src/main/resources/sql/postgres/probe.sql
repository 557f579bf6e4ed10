select pg_catalog.current_setting('server_version_num')::int as version_num,
       pg_catalog.current_setting('server_version') as server_version,
       current_user as connected_user,
       d.datname as database_name,
       d.oid::text as database_oid,
       pg_catalog.pg_encoding_to_char(d.encoding) as encoding,
       d.datcollate as collation,
       r.rolsuper as superuser,
       pg_catalog.pg_has_role(current_user, 'pg_read_all_stats', 'USAGE') as read_all_stats
from pg_catalog.pg_database d
join pg_catalog.pg_roles r on r.rolname = current_user
where d.datname = pg_catalog.current_database()
