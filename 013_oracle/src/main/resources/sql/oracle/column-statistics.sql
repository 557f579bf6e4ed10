select s.column_name, s.last_analyzed, s.num_distinct, s.num_nulls, s.density, s.avg_col_len,
       s.num_buckets, s.sample_size, t.num_rows, t.stale_stats, c.data_type, s.histogram,
       s.global_stats, s.user_stats, rawtohex(s.low_value) as low_raw,
       rawtohex(s.high_value) as high_raw,
       case when c.data_type in ('NUMBER', 'FLOAT')
                then to_char(utl_raw.cast_to_number(s.low_value), 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')
            when c.data_type = 'BINARY_DOUBLE'
                then to_char(utl_raw.cast_to_binary_double(s.low_value), 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')
            when c.data_type = 'BINARY_FLOAT'
                then to_char(utl_raw.cast_to_binary_float(s.low_value), 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')
            when c.data_type in ('VARCHAR2', 'CHAR') then utl_raw.cast_to_varchar2(s.low_value)
            when c.data_type in ('NVARCHAR2', 'NCHAR') then to_char(utl_raw.cast_to_nvarchar2(s.low_value))
       end as low_text,
       case when c.data_type in ('NUMBER', 'FLOAT')
                then to_char(utl_raw.cast_to_number(s.high_value), 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')
            when c.data_type = 'BINARY_DOUBLE'
                then to_char(utl_raw.cast_to_binary_double(s.high_value), 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')
            when c.data_type = 'BINARY_FLOAT'
                then to_char(utl_raw.cast_to_binary_float(s.high_value), 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')
            when c.data_type in ('VARCHAR2', 'CHAR') then utl_raw.cast_to_varchar2(s.high_value)
            when c.data_type in ('NVARCHAR2', 'NCHAR') then to_char(utl_raw.cast_to_nvarchar2(s.high_value))
       end as high_text
from all_tab_col_statistics s
join all_tab_cols c on c.owner = s.owner and c.table_name = s.table_name
    and c.column_name = s.column_name
left join all_tab_statistics t on t.owner = s.owner and t.table_name = s.table_name
    and t.object_type = 'TABLE'
where s.owner = ? and s.table_name = ?
