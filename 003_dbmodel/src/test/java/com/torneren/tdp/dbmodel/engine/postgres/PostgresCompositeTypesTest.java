/*
 * Checks that a PostgreSQL attribute list can turn a parsed integer type into a record type and
 * back again. `apply` must yield a RECORD whose fields keep catalog order, and `canCreate` must
 * accept the resulting spec. `signature` must reproduce the exact input string. A list containing
 * a field that cannot be mapped must hand back the very same original instance.
 */
package com.torneren.tdp.dbmodel.engine.postgres;

import static org.assertj.core.api.Assertions.assertThat;

import com.torneren.tdp.dbmodel.engine.EngineModels;
import com.torneren.tdp.dbmodel.types.ValueType;
import org.junit.jupiter.api.Test;

class PostgresCompositeTypesTest {

    @Test
    void catalogFieldsBecomeARecordThatMapsBack() {
        var original = EngineModels.of("postgresql").types().parse("integer").orElseThrow();
        // id integer, name character varying(10), as the attributes query encodes them.
        var attributes = "6964:696e7465676572,6e616d65:6368617261637465722076617279696e6728313029";
        var record = PostgresCompositeTypes.apply(original, attributes);
        assertThat(record.valueType()).isEqualTo(ValueType.RECORD);
        var spec = record.logical().recordSpec();
        assertThat(spec.fields()).extracting(f -> f.name()).containsExactly("id", "name");
        assertThat(PostgresCompositeTypes.canCreate(spec)).isTrue();
        // Exact string equality shows that `signature` inverts the parsing done by `apply`, field
        // order included.
        assertThat(PostgresCompositeTypes.signature(spec)).isEqualTo(attributes);
        // An unmappable field leaves the type as it was.
        assertThat(PostgresCompositeTypes.apply(original, "6964:706f696e74")).isSameAs(original);
    }
}
