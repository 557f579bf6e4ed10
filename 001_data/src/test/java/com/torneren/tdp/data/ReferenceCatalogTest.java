/*
 * Checks that the bundled reference catalog loads with a checksummed version and covers every
 * target profile and category. It also checks that the catalog answers lookup, selection, source
 * and coverage queries. A second test writes a tiny catalog pack to a temporary directory and
 * loads the catalog classes through a separate class loader. That test shows that a vocabulary row
 * with too few columns stops loading.
 */
package com.torneren.tdp.data;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import static org.assertj.core.api.Assertions.assertThat;

class ReferenceCatalogTest {

    @Test
    void bundledCatalogLoadsWithChecksummedVersionAndEveryTargetProfile() {
        ReferenceCatalog catalog = ReferenceCatalog.bundled();

        // The version is 1+sha256: followed by 64 lowercase hexadecimal digits.
        assertThat(catalog.version()).matches("1\\+sha256:[0-9a-f]{64}");
        assertThat(catalog.profiles()).containsExactlyInAnyOrderElementsOf(TargetProfiles.CODES);
        for (String profile : TargetProfiles.CODES) {
            for (DataCategory category : DataCategory.values()) {
                // The description names the profile and category that came back empty.
                assertThat(catalog.values(profile, category)).as(profile + " " + category).isNotEmpty();
            }
        }
        // Exonyms of one place merge into one generation entry with its verified country.
        assertThat(catalog.lookup(DataCategory.CITY, "Munich"))
                .singleElement()
                .satisfies(entry -> {
                    assertThat(entry.countries()).containsExactly("DE");
                    assertThat(entry.profiles()).contains("de", "en", "fr");
                    assertThat(entry.labels()).filteredOn(CatalogLabel::preferred)
                            .extracting(CatalogLabel::value).containsExactly("München");
                });
        assertThat(catalog.select(CatalogQuery.all(DataCategory.CITY).withProfiles(Set.of("it"))))
                .extracting(CatalogEntry::id).contains("wikidata:Q220");
        assertThat(catalog.sources("en", DataCategory.LAST_NAME, "SMITH"))
                .extracting(CatalogSource::id).containsExactly("us-census-surnames-2010");
        // Coverage counts generated entries, and the nl profile has none for street markers.
        assertThat(catalog.coverage().generated("nl", DataCategory.STREET_MARKER)).isZero();
    }

    @Test
    void malformedVocabularyLineIsRefused(@TempDir Path pack) throws Exception {
        // The files sit under the package path, which is where the catalog's resource lookups look
        // for them.
        Path root = Files.createDirectories(pack.resolve("com/torneren/tdp/data"));
        Files.writeString(root.resolve("catalog.properties"),
                "version=t\nvocabulary=words.tsv\nsources=sources.tsv\nplaces=places.tsv\n");
        Files.writeString(root.resolve("sources.tsv"), "s\tCC0-1.0\tr1\t\thttps://example.org/\tnone\n");
        Files.writeString(root.resolve("places.tsv"), "");
        // Three columns instead of four.
        Files.writeString(root.resolve("words.tsv"), "de\tfirst_name\tAnna\n");
        // The compiled catalog classes follow the pack on the new loader's path.
        URL classes = ReferenceCatalog.class.getProtectionDomain().getCodeSource().getLocation();

        // A fresh loader that finds the test pack first loads its own copy of the catalog classes.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {pack.toUri().toURL(), classes},
                ClassLoader.getPlatformClassLoader())) {
            Class<?> type = loader.loadClass(ReferenceCatalog.class.getName());
            Throwable failure = null;
            try {
                // Reflection is needed because the loaded class is a different type from
                // ReferenceCatalog here. The receiver is null because bundled is static.
                type.getMethod("bundled").invoke(null);
            } catch (InvocationTargetException exception) {
                // InvocationTargetException wraps what bundled threw, and that exception wraps the
                // IllegalStateException. If bundled succeeds, failure stays null and the assertion
                // below fails.
                failure = exception.getCause().getCause();
            }
            assertThat(failure).isInstanceOf(IllegalStateException.class).hasMessage("Invalid vocabulary row");
        }
    }
}
