package com.torneren.tdp.dbmodel.engine;

/** Capability bundle for one engine. */
public interface EngineModel {
  /**
   * The key EngineModels registers this model under, e.g. "mysql".
   */
  String engine();

  NativeTypes types();

  NameRules names();

  DefaultRules defaults();
}
