package com.torneren.tdp.dbmodel.engine.innodb.mysql;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbDefaultRules;

/** MySQL has no sequences, so no DEFAULT names one; the InnoDB rules apply unchanged. */
public final class MySqlDefaultRules extends InnoDbDefaultRules {
}
