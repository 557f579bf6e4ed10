select @@server_uid as server_uid
