select version() as server_version,
       current_user() as connected_user,
       @@character_set_server as charset,
       @@collation_server as collation,
       @@lower_case_table_names as lower_case_table_names,
       @@sql_mode as sql_mode,
       @@information_schema_stats_expiry as stats_expiry,
       @@version_comment as version_comment,
       @@server_uuid as server_uuid,
       (select concat_ws(',', max(case when privilege_type = ? then privilege_type end),
                              max(case when privilege_type = ? then privilege_type end),
                              max(case when privilege_type = ? then privilege_type end))
        from information_schema.USER_PRIVILEGES
        where grantee = concat('''', substring_index(current_user(), '@', 1), '''@''',
                               substring_index(current_user(), '@', -1), '''')) as global_privileges
