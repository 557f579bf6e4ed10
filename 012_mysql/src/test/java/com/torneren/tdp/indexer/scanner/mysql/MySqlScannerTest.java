/*
 * Covers the MySQL scanner paths that run without a server. These are service registration and
 * version support, its bundled SQL resources, the warnings for missing global privileges, and the
 * decoding of histogram values.
 */
package com.torneren.tdp.indexer.scanner.mysql;

import com.torneren.tdp.indexer.spi.Scanner;
import org.junit.jupiter.api.Test;

import java.util.ServiceLoader;

import static org.assertj.core.api.Assertions.assertThat;

/** The MySQL paths that need no server: registration, its SQL files, grants and histogram values. */
class MySqlScannerTest {

    @Test
    void serviceLoaderFindsTheScannerWithItsQueries() {
        assertThat(ServiceLoader.load(Scanner.class).stream().map(ServiceLoader.Provider::type))
            .contains(MySqlScanner.class);
        var scanner = new MySqlScanner();
        assertThat(scanner.engine()).isEqualTo("mysql");
        assertThat(scanner.supports("MySQL", 8)).isTrue();
        // Only major version 8 and above is accepted here; 5 is refused.
        assertThat(scanner.supports("MySQL", 5)).isFalse();
        for (String name : new String[] {"probe.sql", "schemas.sql", "column-statistics.sql",
                "column-statistics-values.sql", "estimate.sql", "estimates.sql", "sizes.sql",
                "auto-increment.sql"}) {
            assertThat(MySqlScanner.sql(name)).as(name).startsWithIgnoringCase("select");
        }
    }

    @Test
    void schemasQueryNamesNewerColumnsOnlyInVersionedComments() {
        // A server older than the version in /*!NNNNN ... */ skips the comment, and 8.0.0 skips
        // every /*!8NNNN one, so what is left must run on every 8.x.
        var oldest = MySqlScanner.sql("schemas.sql").replaceAll("(?s)/\\*!8\\d{4}.*?\\*/", "");
        assertThat(oldest).doesNotContainIgnoringCase("default_encryption")
            .doesNotContainIgnoringCase("schemata_extensions");
    }

    @Test
    void eachMissingGlobalPrivilegeWarns() {
        assertThat(MySqlScanner.warnings("SELECT,SHOW VIEW,TRIGGER")).isEmpty();
        // The three privileges checked are SELECT, SHOW VIEW and TRIGGER. One warning is given per
        // missing privilege, and a null grant list misses all three.
        assertThat(MySqlScanner.warnings("SELECT")).hasSize(2);
        assertThat(MySqlScanner.warnings(null)).hasSize(3);
    }

    @Test
    void histogramValuesAreDecodedByCharacterSet() {
        assertThat(MySqlColumnStatistics.decode("base64:type254:QUJD", "utf8mb4")).isEqualTo("ABC");
        // MySQL's latin1 is cp1252: 0x80 is the euro sign.
        assertThat(MySqlColumnStatistics.decode("base64:type254:gA==", "latin1")).isEqualTo("\u20ac");
        assertThat(MySqlColumnStatistics.decode("base64:type254:/w==", "utf8mb4")).isNull();
        assertThat(MySqlColumnStatistics.decode("base64:type254:QUJD", "big5")).isNull();
        // A value without the base64:typeNNN: prefix is returned unchanged, even with no charset.
        // The null results above show that an unreadable value gives null instead of throwing.
        assertThat(MySqlColumnStatistics.decode("42", null)).isEqualTo("42");
    }
}
