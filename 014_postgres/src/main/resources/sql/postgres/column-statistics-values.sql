with s as (
    select distinct on (attname)
           attname, most_common_vals::text::text[] as common_values, most_common_freqs,
           histogram_bounds::text::text[] as bounds
    from pg_catalog.pg_stats
    where schemaname = ? and tablename = ?
    order by attname, inherited)
select s.attname as column_name, 'TOP' as kind, v.value as value_text,
       v.frequency::numeric as frequency_value, 'FRACTION' as frequency_basis,
       'MOST_COMMON_VALUES' as method, 1 as part, v.ord
from s cross join lateral unnest(s.common_values, s.most_common_freqs)
    with ordinality v(value, frequency, ord)
union all
select s.attname, 'BOUNDARY', b.value, null, null, 'HISTOGRAM', 2, b.ord
from s cross join lateral unnest(s.bounds) with ordinality b(value, ord)
order by column_name, part, ord
