/*
 * Answers vocabulary lookups by language and category against one bundled ReferenceCatalog,
 * reached through a lazily created shared instance. Each Category is mapped to the same-named
 * DataCategory before querying, and catalog sources come back as SourceReference records.
 */
package com.torneren.tdp.recognition.vocabulary;

import com.torneren.tdp.data.CatalogKeys;
import com.torneren.tdp.data.CatalogSource;
import com.torneren.tdp.data.DataCategory;
import com.torneren.tdp.data.ReferenceCatalog;
import com.torneren.tdp.recognition.model.SourceReference;

import java.util.List;
import java.util.Set;

public final class Vocabulary {
    /**
     * Holder idiom: the JVM builds VALUE, loading the bundled catalog, once and only on the first
     * bundled() call.
     */
    private static final class Holder { static final Vocabulary VALUE = new Vocabulary(ReferenceCatalog.bundled()); }
    public enum Category { FIRST_NAME, LAST_NAME, CITY, STREET, STREET_MARKER }
    private final ReferenceCatalog catalog;
    private Vocabulary(ReferenceCatalog catalog) { this.catalog = catalog; }
    public static Vocabulary bundled() { return Holder.VALUE; }
    public Set<String> languages() { return catalog.profiles(); }
    public Set<String> values(String language, Category category) { return catalog.values(language, category(category)); }
    public List<SourceReference> sources(String language, Category category) { return catalog.sources(language, category(category)).stream().map(Vocabulary::source).toList(); }
    public List<SourceReference> sources(String language, Category category, String value) { return catalog.sources(language, category(category), value).stream().map(Vocabulary::source).toList(); }
    /**
     * Normalizes raw text with CatalogKeys.key first; containsKey skips that step.
     */
    public boolean contains(String language, Category category, String value) { return containsKey(language, category, CatalogKeys.key(value)); }
    /**
     * Applies key, then folded, and checks the catalog's folded value set instead of values().
     */
    public boolean containsFolded(String language, Category category, String value) { return containsFoldedKey(language, category, CatalogKeys.folded(CatalogKeys.key(value))); }
    /*
     * Expects a key already normalized with CatalogKeys.key(value).
     */
    public boolean containsKey(String language, Category category, String key) { return values(language, category).contains(key); }
    public boolean containsFoldedKey(String language, Category category, String key) { return catalog.foldedValues(language, category(category)).contains(key); }
    /**
     * Needs a DataCategory constant named like each Category; otherwise valueOf throws
     * IllegalArgumentException.
     */
    private static DataCategory category(Category c) { return DataCategory.valueOf(c.name()); }
    /**
     * Appends "; sha256=" plus the checksum to the revision only when the checksum is non-empty.
     */
    private static SourceReference source(CatalogSource source) { return new SourceReference(source.id(), source.url(), source.license(), source.revision() + (source.checksum().isEmpty() ? "" : "; sha256=" + source.checksum())); }
}
