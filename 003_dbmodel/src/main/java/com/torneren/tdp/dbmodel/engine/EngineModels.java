/*
 * Maps five fixed engine keys to bundles of native types, name rules and default rules, all built
 * once when the class loads. Lookups match the key exactly and case-sensitively. Every caller gets
 * the same bundle instances. of throws on an unknown key, while find returns an empty Optional.
 */
package com.torneren.tdp.dbmodel.engine;

import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNameRules;
import com.torneren.tdp.dbmodel.engine.innodb.InnoDbNativeTypes;
import com.torneren.tdp.dbmodel.engine.innodb.mariadb.MariaDbDefaultRules;
import com.torneren.tdp.dbmodel.engine.innodb.mysql.MySqlDefaultRules;
import com.torneren.tdp.dbmodel.engine.oracle.OracleDefaultRules;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNameRules;
import com.torneren.tdp.dbmodel.engine.oracle.OracleNativeTypes;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresDefaultRules;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNameRules;
import com.torneren.tdp.dbmodel.engine.postgres.PostgresNativeTypes;
import com.torneren.tdp.dbmodel.engine.sqlserver.SqlServerDefaultRules;
import com.torneren.tdp.dbmodel.engine.sqlserver.SqlServerNameRules;
import com.torneren.tdp.dbmodel.engine.sqlserver.SqlServerNativeTypes;

import java.util.Map;
import java.util.Optional;

/** Static provider for the five closed engine models. */
public final class EngineModels {

  /**
   * The record components supply the EngineModel accessors directly, since their names match the
   * interface methods.
   */
  private record Model(String engine, NativeTypes types, NameRules names, DefaultRules defaults)
      implements EngineModel {}

  /**
   * Map.of gives an immutable map and rejects duplicate keys during class initialisation. MySQL
   * and MariaDB share the InnoDb type and name classes, but through separate constants and with
   * separate default rules.
   */
  private static final Map<String, EngineModel> MODELS =
      Map.of(
          "postgresql",
              new Model(
                  "postgresql",
                  PostgresNativeTypes.INSTANCE,
                  new PostgresNameRules(),
                  new PostgresDefaultRules()),
          "oracle",
              new Model(
                  "oracle",
                  OracleNativeTypes.INSTANCE,
                  new OracleNameRules(),
                  new OracleDefaultRules()),
          "mysql",
              new Model(
                  "mysql",
                  InnoDbNativeTypes.MYSQL,
                  InnoDbNameRules.MYSQL,
                  new MySqlDefaultRules()),
          "mariadb",
              new Model(
                  "mariadb",
                  InnoDbNativeTypes.MARIADB,
                  InnoDbNameRules.MARIADB,
                  new MariaDbDefaultRules()),
          "sqlserver",
              new Model(
                  "sqlserver",
                  SqlServerNativeTypes.INSTANCE,
                  new SqlServerNameRules(),
                  new SqlServerDefaultRules()));

  /**
   * Not instantiable; only the static lookups are exposed.
   */
  private EngineModels() {}

  /**
   * For example, of("oracle") returns the Oracle bundle, while of("Oracle") throws
   * IllegalArgumentException naming the engine.
   */
  public static EngineModel of(String engine) {
    return find(engine).orElseThrow(() -> new IllegalArgumentException("Unknown database engine " + engine));
  }

  /**
   * A null key makes MODELS.get throw NullPointerException, because Map.of maps reject null
   * lookups, so a null key does not yield an empty Optional.
   */
  public static Optional<EngineModel> find(String engine) {
    return Optional.ofNullable(MODELS.get(engine));
  }
}
