/*
 * Adapts the shared InnoDB catalog reader to MySQL by answering its two name checks with the mysql
 * engine model's naming rules, and leaves the catalog reading itself to the superclass.
 */
package com.torneren.tdp.indexer.scanner.mysql;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.indexer.scanner.innodb.InnoDbCatalogReader;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

/** MySQL dictionary reader that recognizes MySQL's generated constraint and index names. */
final class MySqlCatalogReader extends InnoDbCatalogReader {
  private static final NameRules NAMES = EngineModels.of("mysql").names();

  MySqlCatalogReader(ScanSession session, ScanScope scope) {
    super(session, scope, true);
  }

  @Override
  protected boolean namedForeignKey(String child, String name) {
    return NAMES.generatedName(NameRules.ObjectKind.FOREIGN_KEY, child, name, null);
  }

  @Override
  protected boolean namedByColumn(String name, String firstColumn) {
    // Indexes are judged by their name and first column with no table, while foreign keys above
    // pass the child table and no column.
    return NAMES.generatedName(NameRules.ObjectKind.INDEX, null, name, firstColumn);
  }
}
