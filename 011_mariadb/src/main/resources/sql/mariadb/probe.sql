select version() as server_version,
       current_user() as connected_user,
       @@character_set_server as charset,
       @@collation_server as collation,
       @@lower_case_table_names as lower_case_table_names,
       @@sql_mode as sql_mode,
       (select count(*) from information_schema.USER_PRIVILEGES
        where privilege_type = 'SELECT'
          and grantee = concat('''', substring_index(current_user(), '@', 1), '''@''',
                               substring_index(current_user(), '@', -1), '''')) as global_select
