select m.query from all_mviews m where m.owner = ? and m.mview_name = ?
