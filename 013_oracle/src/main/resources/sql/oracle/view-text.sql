select v.text from all_views v where v.owner = ? and v.view_name = ?
