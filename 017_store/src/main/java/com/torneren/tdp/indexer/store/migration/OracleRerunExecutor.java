package com.torneren.tdp.indexer.store.migration;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.DatabaseException;
import liquibase.executor.jvm.JdbcExecutor;
import liquibase.sql.Sql;
import liquibase.sql.visitor.SqlVisitor;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.ExecutablePreparedStatement;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawParameterizedSqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Liquibase {@link JdbcExecutor} for Oracle that runs the generated SQL of a statement one part at a
 * time when a part has a shape covered by {@link RerunTolerance}. A failure whose Oracle code means
 * the part was already applied is logged and skipped; any other failure is rethrown. Statements
 * without a covered part, and parameterized or prepared statements, run unchanged.
 */
public class OracleRerunExecutor extends JdbcExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(OracleRerunExecutor.class);

    /**
     * Priority 10 makes Liquibase choose this executor ahead of the default one for Oracle.
     */
    @Override
  public int getPriority() { return 10; }

  @Override
  public boolean supports(Database database) {
    return database instanceof OracleDatabase;
  }

  @Override
  public void execute(SqlStatement statement,
                      List<SqlVisitor> sqlVisitors)
      throws DatabaseException {
    // Parameterized and prepared statements are passed through unchanged.
    if (statement instanceof RawParameterizedSqlStatement
        || statement instanceof ExecutablePreparedStatement) {
      super.execute(statement, sqlVisitors);
      return;
    }
    // When any generated part has a covered shape, run every part on its own so that a tolerated
    // failure skips only that part.
    SqlGeneratorFactory generators =
        SqlGeneratorFactory.getInstance();
    // Generated here only to inspect; when nothing is covered, super generates and runs the
    // statement itself.
    Sql[] parts = generators.generateSql(statement, database);
    boolean candidate = Arrays.stream(parts)
        .anyMatch(part -> RerunTolerance.covers(part.toSql()));
    if (!candidate) {
      super.execute(statement, sqlVisitors);
      return;
    }
    for (Sql part : parts) {
      String sql = part.toSql();
      try {
        // Each part runs as raw SQL with its own end delimiter, and the visitors are applied to
        // each part.
        super.execute(new RawSqlStatement(sql, part.getEndDelimiter()),
            sqlVisitors);
      } catch (DatabaseException e) {
        // 0 when no native code is found, and 0 is in no tolerated set.
        int code = oracleCode(e);
        if (RerunTolerance.alreadyApplied(sql, code)) {
          // %05d pads the code, so 955 logs as ORA-00955; only the first line of the SQL is
          // logged.
          LOG.warn("event=migration_statement_already_applied code=ORA-{} sql={}",
              String.format("%05d", code), sql.strip().lines().findFirst().orElse(""));
        } else {
          // The loop stops here, and parts that already ran stay applied.
          throw e;
        }
      }
    }
  }

  /** Finds the native error code in the cause chain; 0 when there is none. */
  static int oracleCode(Throwable error) {
    for (Throwable t = error; t != null; t = t.getCause()) {
      // The first non-zero code wins, so wrapper exceptions with code 0 are passed over.
      if (t instanceof SQLException sql && sql.getErrorCode() != 0) return sql.getErrorCode();
    }
    return 0;
  }
}
