package com.torneren.tdp.designer.core.rules;

import com.torneren.tdp.data.generation.Capacity;
import com.torneren.tdp.dbmodel.types.ValueType;

import java.util.Objects;

/**
 * The facts about a column that decide which rules it accepts.
 *
 * @param engine       the engine the column belongs to
 * @param valueType    the storage type as a generic value type
 * @param computed     whether the database computes the column
 * @param nullable     whether the column accepts NULL
 * @param key          the key role of the column
 * @param capacity     the storage limits used for physical fit decisions
 */
public record ColumnFacts(
        String engine,
        ValueType valueType,
        boolean computed,
        boolean nullable,
        KeyRole key,
        Capacity capacity) {

    /** The engine name of Oracle. */
    public static final String ORACLE = "oracle";

    /** Constructor for facts without storage capacity. */
    public ColumnFacts(String engine, ValueType valueType, boolean computed,
                       boolean nullable, KeyRole key) {
        // No capacity means Capacity.UNLIMITED, so fitting never shortens a rule.
        this(engine, valueType, computed, nullable, key, Capacity.UNLIMITED);
    }

    /** Constructor for character capacity facts. */
    public ColumnFacts(String engine, ValueType valueType, boolean computed,
                       boolean nullable, KeyRole key, Long charLength) {
        // A null character length also means unlimited.
        this(engine, valueType, computed, nullable, key,
             charLength == null ? Capacity.UNLIMITED : Capacity.characters(charLength));
    }

    /**
     * RuleCheck and BuiltInRules read these fields without null checks. The engine is compared
     * with ORACLE by exact, case-sensitive equality.
     */
    public ColumnFacts {
        Objects.requireNonNull(engine, "engine");
        Objects.requireNonNull(valueType, "valueType");
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(capacity, "capacity");
    }

    /** The key role of the column. */
    public enum KeyRole {
        /** Not a key. */
        NONE,
        /** A technical key, kept unchanged by default. */
        TECHNICAL,
        /** A key whose values must be masked consistently. */
        KNOWN
    }
}
