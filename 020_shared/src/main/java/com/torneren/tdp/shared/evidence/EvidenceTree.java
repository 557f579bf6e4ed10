/*
 * Turns evidence values into a tree built only of strings, booleans, BigIntegers, nulls,
 * string-keyed maps and lists, which EvidencePackage then writes as canonical JSON for the
 * manifest and subject. The public of method dispatches on the runtime type and recurses through
 * maps, collections, optionals and records; any other type throws. Record components are looked up
 * once per class and cached.
 */
package com.torneren.tdp.shared.evidence;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.RecordComponent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Converts evidence values and records into the primitive tree that is
 * written as canonical JSON. A record contributes its components, each read
 * through its accessor, so fields that are not part of the record never reach
 * an evidence file.
 */
public final class EvidenceTree {

    private EvidenceTree() { }

    /** A record component with its accessor, resolved once per class. */
    private record Field(String name, Method accessor) { }

    /**
     * ClassValue computes the array on the first get for each record class and returns the cached
     * one afterwards; components come in declaration order, so a record's JSON keys follow that
     * order.
     */
    private static final ClassValue<Field[]> RECORD_FIELDS = new ClassValue<>() {
        @Override
        protected Field[] computeValue(Class<?> type) {
            RecordComponent[] components = type.getRecordComponents();
            Field[] fields = new Field[components.length];
            for (int index = 0; index < components.length; index++) {
                RecordComponent component = components[index];
                Method accessor = component.getAccessor();
                // Needed so accessors of records that are not public, such as private nested ones,
                // can be invoked reflectively.
                accessor.setAccessible(true);
                fields[index] = new Field(component.getName(), accessor);
            }
            return fields;
        }
    };

    public static Object of(Object value) {
        return switch (value) {
            case null -> null;
            case String string -> string;
            case Boolean bool -> bool;
            // Every whole number becomes a BigInteger, so an Integer 5 and a Long 5 give the same
            // tree value.
            case Integer number -> BigInteger.valueOf(number);
            case Long number -> BigInteger.valueOf(number);
            case Short number -> BigInteger.valueOf(number);
            case BigInteger number -> number;
            // Decimals become strings, not numbers: 1.50 gives "1.5" and 1E+3 gives "1000".
            case BigDecimal number -> number.stripTrailingZeros().toPlainString();
            // A double takes its shortest round-trip decimal form.
            case Double number -> BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
            // A float is widened to double first, so 0.1f gives "0.10000000149011612", not "0.1".
            case Float number -> BigDecimal.valueOf(number).stripTrailingZeros().toPlainString();
            case Instant instant -> instant.toString(); // ISO-8601 UTC
            case LocalDate date -> date.toString();
            case UUID id -> id.toString();
            case Enum<?> constant -> constant.name();
            // An empty Optional yields null, the same as a missing value.
            case Optional<?> optional -> of(optional.orElse(null));
            case Map<?, ?> map -> map(map);
            case Collection<?> collection -> list(collection);
            case Record record -> record(record);
            default -> throw new IllegalArgumentException(
                    "Evidence holds an unsupported value: " + value.getClass().getName());
        };
    }

    private static Map<String, Object> map(Map<?, ?> map) {
        LinkedHashMap<String, Object> tree = new LinkedHashMap<>();
        map.forEach((key, child) -> {
            // An enum key is turned to text by toString, which matches the name used for enum
            // values unless the enum overrides it.
            if (!(key instanceof String) && !(key instanceof UUID) && !(key instanceof Enum<?>)) {
                throw new IllegalArgumentException("Evidence holds a non-text map key");
            }
            tree.put(String.valueOf(key), of(child));
        });
        return tree;
    }

    private static List<Object> list(Collection<?> collection) {
        List<Object> list = new ArrayList<>(collection.size());
        for (Object child : collection) {
            list.add(of(child));
        }
        return list;
    }

    private static Map<String, Object> record(Record record) {
        LinkedHashMap<String, Object> tree = new LinkedHashMap<>();
        for (Field field : RECORD_FIELDS.get(record.getClass())) {
            try {
                tree.put(field.name(), of(field.accessor().invoke(record)));
            } catch (IllegalAccessException | InvocationTargetException exception) {
                throw new IllegalStateException("Cannot read evidence field " + field.name(), exception);
            }
        }
        return tree;
    }
}
