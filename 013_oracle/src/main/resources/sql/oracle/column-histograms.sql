select h.column_name, h.endpoint_number, h.endpoint_value, h.endpoint_repeat_count,
       h.endpoint_actual_value, rawtohex(h.endpoint_actual_value_raw) as endpoint_raw,
       case when c.data_type in ('NUMBER', 'FLOAT', 'BINARY_FLOAT', 'BINARY_DOUBLE')
                then to_char(h.endpoint_value, 'TM9', 'NLS_NUMERIC_CHARACTERS=''.,''')
            when c.data_type in ('VARCHAR2', 'CHAR', 'NVARCHAR2', 'NCHAR')
                then h.endpoint_actual_value
       end as endpoint_text
from all_tab_histograms h
join all_tab_cols c on c.owner = h.owner and c.table_name = h.table_name
    and c.column_name = h.column_name
where h.owner = ? and h.table_name = ?
order by h.column_name, h.endpoint_number
