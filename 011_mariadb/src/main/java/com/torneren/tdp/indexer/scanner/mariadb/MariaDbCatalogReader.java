package com.torneren.tdp.indexer.scanner.mariadb;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.engine.NameRules;
import com.torneren.tdp.indexer.scanner.innodb.InnoDbCatalogReader;
import com.torneren.tdp.indexer.spi.ScanListener;
import com.torneren.tdp.indexer.spi.model.ObjectKind;
import com.torneren.tdp.indexer.spi.model.Sequence;
import com.torneren.tdp.indexer.spi.scan.ScanScope;
import com.torneren.tdp.indexer.spi.scan.ScanSession;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

/// Reads one schema of MariaDB through the InnoDB reader, using MariaDB's own rules
/// for generated foreign key and index names.
final class MariaDbCatalogReader extends InnoDbCatalogReader
{
    private static final NameRules NAMES = EngineModels.of(MariaDbScanner.ENGINE).names();

    MariaDbCatalogReader(ScanSession session, ScanScope scope)
    {
        super(session, scope, false);
    }

    @Override protected boolean namedForeignKey(String table, String name)
    {
        // Foreign key names are checked against the table with no column; index names below are
        // checked against the first column with no table.
        return NAMES.generatedName(NameRules.ObjectKind.FOREIGN_KEY, table, name, null);
    }

    @Override protected boolean namedByColumn(String name, String firstColumn)
    {
        return NAMES.generatedName(NameRules.ObjectKind.INDEX, null, name, firstColumn);
    }

    /// Lists the schema's sequences and reads their parameters from the sequence tables.
    /// Returns the number of sequences whose parameters could not be read.
    @Override protected int sequences(String schema, ScanListener listener, Map<ObjectKind, Long> counts)
    {
        List<MariaDbSequences.Listed> listed = MariaDbSequences.list(session, schema);
        HashSet<String> denied = new HashSet<>();
        // Sequences whose tables refuse access are added to denied and have no entry in rows.
        Map<String, MariaDbSequences.Row> rows = MariaDbSequences.rows(session, schema,
                listed.stream().map(MariaDbSequences.Listed::name).toList(), denied);
        for (MariaDbSequences.Listed sequence : listed)
        {
            MariaDbSequences.Row row = rows.get(sequence.name());
            if (row == null)
                // A sequence whose parameters could not be read is skipped.
                continue;
            listener.onSequence(new Sequence(schema, sequence.name(), sequence.dataType(),
                    row.startValue(), row.increment(), row.minValue(), row.maxValue(),
                    row.cycle(), row.cacheSize(), null, sequence.comment(), null));
            count(counts, ObjectKind.SEQUENCE);
        }
        // Only denied sequences are counted. A sequence that is missing from rows for another
        // reason is skipped without being counted.
        return denied.size();
    }
}
