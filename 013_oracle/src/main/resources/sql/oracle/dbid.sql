select to_char(dbid) as dbid from v$database
