select ch.column_name, ch.last_updated, ch.has_filter as filtered, ch.rows as row_count,
       h.step_number,
       case when sql_variant_property(h.range_high_key, 'BaseType')
                 in ('date', 'time', 'datetime', 'datetime2', 'datetimeoffset', 'smalldatetime')
            then convert(nvarchar(max), h.range_high_key, 126)
            when sql_variant_property(h.range_high_key, 'BaseType') in ('binary', 'varbinary')
            then convert(varchar(max), convert(varbinary(max), h.range_high_key), 2)
            else convert(nvarchar(max), h.range_high_key) end as boundary,
       h.equal_rows, h.range_rows, convert(bigint, h.distinct_range_rows) as distinct_range_rows,
       h.average_range_rows
from (
    select st.object_id, st.stats_id, c.name as column_name, st.has_filter,
           row_number() over (partition by st.object_id, sc.column_id
                              order by st.has_filter, sp.last_updated desc, st.stats_id) as pick,
           sp.last_updated, sp.rows
    from sys.stats st
    join sys.objects o on o.object_id = st.object_id
    join sys.schemas s on s.schema_id = o.schema_id
    join sys.stats_columns sc on sc.object_id = st.object_id and sc.stats_id = st.stats_id
        and sc.stats_column_id = 1
    join sys.columns c on c.object_id = sc.object_id and c.column_id = sc.column_id
    cross apply sys.dm_db_stats_properties(st.object_id, st.stats_id) sp
    where s.name = ? and o.name = ? and sp.last_updated is not null) ch
cross apply sys.dm_db_stats_histogram(ch.object_id, ch.stats_id) h
where ch.pick = 1
