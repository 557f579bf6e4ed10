select p.parameter, p.value
from nls_database_parameters p
where p.parameter in ('NLS_CHARACTERSET', 'NLS_NCHAR_CHARACTERSET')
