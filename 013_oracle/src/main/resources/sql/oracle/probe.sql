select (select count(*) from session_privs where privilege = 'SELECT ANY DICTIONARY') as dictionary_privs,
       (select count(*) from session_roles where role = 'SELECT_CATALOG_ROLE') as catalog_role,
       sys_context('USERENV', 'CON_DBID') as con_dbid,
       (select max(v.version_full) from product_component_version v
        where v.product like 'Oracle%Database%') as version_full,
       sys_context('USERENV', 'SESSION_USER') as connected_user,
       sys_context('USERENV', 'CON_NAME') as container_name,
       sys_context('USERENV', 'DB_NAME') as database_name,
       sys_context('USERENV', 'DB_UNIQUE_NAME') as db_unique_name,
       (select value from nls_database_parameters where parameter = 'NLS_CHARACTERSET') as charset,
       (select value from nls_database_parameters where parameter = 'NLS_NCHAR_CHARACTERSET') as nchar_charset,
       (select value from nls_session_parameters where parameter = 'NLS_LENGTH_SEMANTICS') as length_semantics
from dual
