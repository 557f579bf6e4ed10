select sys_context('USERENV', 'DBID') as dbid from dual
