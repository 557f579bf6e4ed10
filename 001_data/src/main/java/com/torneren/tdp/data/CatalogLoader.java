/*
 * Loads the bundled reference catalog from classpath resources named in catalog.properties.
 * bundled parses the source and vocabulary files eagerly into sets of normalized keys and source
 * IDs per profile and category. It feeds source, vocabulary and place bytes through one SHA-256
 * digest to stamp the catalog version. Generation entries come later from a supplier that rereads
 * the files. Lines are tab-separated, blank and '#' lines are skipped, and a malformed row stops
 * loading with IllegalStateException.
 */
package com.torneren.tdp.data;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

/** Reads the versioned resource bundle without executing code from the data pack. */
final class CatalogLoader {

    /**
     * Every resource name is appended to this prefix. read allows only letters, digits, '_', '.'
     * and '-', so a name cannot add a '/'.
     */
    private static final String ROOT = "com/torneren/tdp/data/";

    /** Resource naming is the security boundary: source IDs never become paths. */
    record Resources(
            ClassLoader loader,
            List<String> vocabulary,
            List<String> sources,
            String places) {
    }

    /**
     * Collects one normalized vocabulary key across rows: the spelling to display, plus the union
     * of profiles and source IDs that supplied it.
     */
    private static final class Word {

        final String key;

        String display;

        final Set<String> profiles = new HashSet<>();

        final Set<String> sources = new HashSet<>();

        Word(String key) {
            this.key = key;
        }

        void add(String value, String profile, String source) {
            // A spelling with any lower-case letter beats an all-capitals one, and ties go to the
            // smaller string. 'BERLIN' then 'Berlin' keeps 'Berlin' in either order, so the choice
            // does not depend on file order.
            if (display == null || quality(value) > quality(display)
                    || quality(value) == quality(display) && value.compareTo(display) < 0) {
                display = value;
            }
            profiles.add(profile);
            sources.add(source);
        }

        static int quality(String value) {
            return value.codePoints().anyMatch(Character::isLowerCase) ? 1 : 0;
        }
    }

    /**
     * Gathers one place ID's labels, keyed by exact label text in sorted order, with profiles and
     * sources merged from its matching city words.
     */
    private static final class Place {

        final String id;

        final String country;

        final Map<String, CatalogLabel> labels = new TreeMap<>();

        final Set<String> profiles = new HashSet<>();

        final Set<String> sources = new HashSet<>();

        Place(String id, String country) {
            this.id = id;
            this.country = country;
        }
    }

    static ReferenceCatalog bundled() {
        try {
            ClassLoader loader = ReferenceCatalog.class.getClassLoader();
            Properties properties = new Properties();
            try (InputStream in = loader.getResourceAsStream(ROOT + "catalog.properties")) {
                if (in == null) {
                    throw new IllegalStateException("The reference data pack is not on the classpath");
                }
                properties.load(in);
            }
            Resources resources = new Resources(
                    loader,
                    List.of(properties.getProperty("vocabulary").split(",")),
                    List.of(properties.getProperty("sources").split(",")),
                    properties.getProperty("places"));
            // One digest is fed in a fixed order: source files, then vocabulary files as listed,
            // then the places file. The version therefore changes if any byte or the file order
            // changes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Map<String, CatalogSource> sources = sourceMap(resources, digest);
            Map<ReferenceCatalog.Key, Set<String>> vocabulary = new HashMap<>();
            Map<ReferenceCatalog.Key, Set<String>> provenance = new HashMap<>();
            for (String file : resources.vocabulary()) {
                read(resources, file, digest, row -> {
                    // A row needs exactly four columns: a profile such as 'en' or 'pt_BR', a
                    // category name, a label of at most 100 chars, and a known source ID.
                    require(row.length == 4 && row[0].matches("[a-z]{2,3}(?:_[A-Za-z]+)?")
                            && !row[2].isBlank() && row[2].length() <= 100 && sources.containsKey(row[3]),
                            "Invalid vocabulary row");
                    // valueOf throws IllegalArgumentException for an unknown category, and read
                    // turns that into IllegalStateException.
                    DataCategory category = DataCategory.valueOf(row[1].toUpperCase(Locale.ROOT));
                    ReferenceCatalog.Key key = new ReferenceCatalog.Key(row[0], category);
                    String normalized = CatalogKeys.key(row[2]);
                    // Spellings that normalize to the same key collapse into one set entry.
                    vocabulary.computeIfAbsent(key, ignored -> new HashSet<>()).add(normalized);
                    provenance.computeIfAbsent(key, ignored -> new HashSet<>()).add(row[3]);
                });
            }
            // The places file is only hashed here, in full. It is parsed later, in
            // generationEntries.
            try (InputStream input = resources.loader().getResourceAsStream(ROOT + resources.places())) {
                if (input == null) {
                    throw new IllegalStateException("Missing place metadata");
                }
                byte[] block = new byte[65_536];
                int read;
                while ((read = input.read(block)) >= 0) {
                    digest.update(block, 0, read);
                }
            }
            // The version joins the declared version and the hex digest.
            String version = properties.getProperty("version") + "+sha256:"
                    + HexFormat.of().formatHex(digest.digest());
            return new ReferenceCatalog(
                    version,
                    vocabulary,
                    provenance,
                    sources,
                    () -> generationEntries(resources, sources),
                    resources);
        } catch (IOException | NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Cannot load reference data pack", exception);
        }
    }

    /**
     * Builds generation entries in three passes: merge vocabulary rows into Words per category and
     * key, attach city words to place rows, then emit one CITY entry per place and one entry per
     * remaining Word.
     */
    private static List<CatalogEntry> generationEntries(Resources resources, Map<String, CatalogSource> sources) {
        Map<DataCategory, Map<String, Word>> words = new HashMap<>();
        for (String file : resources.vocabulary()) {
            // No row checks run in this pass, unlike in bundled.
            read(resources, file, null, row -> {
                DataCategory category = DataCategory.valueOf(row[1].toUpperCase(Locale.ROOT));
                Word word = words.computeIfAbsent(category, ignored -> new HashMap<>())
                        .computeIfAbsent(CatalogKeys.key(row[2]), Word::new);
                word.add(row[2], row[0], row[3]);
            });
        }

        Map<String, Place> places = new TreeMap<>();
        Set<String> mapped = new HashSet<>();
        read(resources, resources.places(), null, row -> {
            // A place row has seven columns: place ID, two-letter country, label, preferred flag,
            // language tag, source ID and generation flag.
            require(row.length == 7 && row[1].matches("[A-Z]{2}") && sources.containsKey(row[5]),
                    "Invalid place metadata");
            Word word = words.getOrDefault(DataCategory.CITY, Map.of()).get(CatalogKeys.key(row[2]));
            // A place label whose key is in no city vocabulary is skipped, so a place appears only
            // if at least one of its labels matches a city word.
            if (word == null) {
                return;
            }
            Place place = places.computeIfAbsent(row[0], id -> new Place(id, row[1]));
            // A place ID must keep the same country across all its rows.
            require(place.country.equals(row[1]), "Conflicting place countries");
            // Repeated rows for one label merge: languages are joined, and each flag is true if
            // any row set it. The tag 'und' adds no language.
            CatalogLabel previous = place.labels.get(row[2]);
            Set<String> languages = new HashSet<>();
            if (previous != null) {
                languages.addAll(previous.languages());
            }
            if (!row[4].equals("und")) {
                languages.add(row[4]);
            }
            place.labels.put(row[2], new CatalogLabel(
                    row[2], languages, row[3].equals("true") || previous != null && previous.preferred(),
                    row[6].equals("true") || previous != null && previous.generationEligible()));
            place.profiles.addAll(word.profiles);
            place.sources.addAll(word.sources);
            place.sources.add(row[5]);
            // Marks the city word as covered so it is not emitted again as a standalone entry.
            mapped.add(word.key);
        });

        List<CatalogEntry> entries = new ArrayList<>();
        // The TreeMap makes place entries come out sorted by ID.
        for (Place place : places.values()) {
            entries.add(new CatalogEntry(
                    place.id,
                    DataCategory.CITY,
                    List.copyOf(place.labels.values()),
                    place.profiles,
                    Set.of(place.country),
                    place.sources,
                    true));
        }
        // Word entries follow in HashMap order. Uncovered CITY words and STREET_MARKER words are
        // not generation-eligible.
        words.forEach((category, values) -> values.values().forEach(word -> {
            if (category == DataCategory.CITY && mapped.contains(word.key)) {
                return;
            }
            entries.add(new CatalogEntry(
                    "word:" + category + ":" + sha(word.key),
                    category,
                    List.of(new CatalogLabel(word.display, Set.of(), true)),
                    word.profiles,
                    Set.of(),
                    word.sources,
                    category != DataCategory.CITY && category != DataCategory.STREET_MARKER));
        }));
        return List.copyOf(entries);
    }

    /**
     * Rescans every vocabulary file for rows matching the profile, the category (ignoring case)
     * and the key, then returns their sources sorted by ID. The key must already be in
     * CatalogKeys.key form.
     */
    static List<CatalogSource> sources(Resources resources, String profile, DataCategory category, String key) {
        HashSet<String> found = new HashSet<>();
        for (String file : resources.vocabulary()) {
            read(resources, file, null, row -> {
                if (row[0].equals(profile)
                        && row[1].equalsIgnoreCase(category.name())
                        && CatalogKeys.key(row[2]).equals(key)) {
                    found.add(row[3]);
                }
            });
        }
        // Source files are reread here without hashing.
        Map<String, CatalogSource> sources = sourceMap(resources, null);
        return found.stream().sorted().map(sources::get).toList();
    }

    /**
     * Counts distinct normalized labels per source for each profile and category, so rows 'Anna'
     * and 'ANNA' from one source count once.
     */
    static Map<ReferenceCatalog.Key, Map<String, Integer>> sourceCounts(Resources resources) {
        HashMap<ReferenceCatalog.Key, Map<String, Set<String>>> keys = new HashMap<>();
        for (String file : resources.vocabulary()) {
            read(resources, file, null, row -> keys
                    .computeIfAbsent(new ReferenceCatalog.Key(
                            row[0], DataCategory.valueOf(row[1].toUpperCase(Locale.ROOT))),
                            ignored -> new HashMap<>())
                    .computeIfAbsent(row[3], ignored -> new HashSet<>())
                    .add(CatalogKeys.key(row[2])));
        }
        HashMap<ReferenceCatalog.Key, Map<String, Integer>> counts = new HashMap<>();
        keys.forEach((key, value) -> {
            HashMap<String, Integer> bySource = new HashMap<>();
            value.forEach((source, values) -> bySource.put(source, values.size()));
            counts.put(key, bySource);
        });
        return counts;
    }

    /**
     * A source row has six columns: id, licence, revision, checksum, URL and notes. A repeated ID
     * stops loading.
     */
    private static Map<String, CatalogSource> sourceMap(Resources resources, MessageDigest digest) {
        HashMap<String, CatalogSource> sources = new HashMap<>();
        for (String file : resources.sources()) {
            read(resources, file, digest, row -> {
                require(row.length == 6, "Invalid catalog source row");
                CatalogSource source = new CatalogSource(
                        row[0], URI.create(row[4]), row[1], row[2], row[3], row[5]);
                require(sources.put(source.id(), source) == null, "Duplicate catalog source");
            });
        }
        return Map.copyOf(sources);
    }

    private static void read(Resources resources, String file, MessageDigest digest,
                             Consumer<String[]> consumer) {
        // A null name or any disallowed character is rejected before lookup.
        if (file == null || !file.matches("[a-zA-Z0-9_.-]+")) {
            throw new IllegalStateException("Invalid catalog resource name");
        }
        InputStream stream = resources.loader().getResourceAsStream(ROOT + file);
        if (stream == null) {
            throw new IllegalStateException("Missing catalog resource: " + file);
        }
        // The digest wraps the raw stream, so gzip files are hashed as stored compressed bytes.
        // Reading to end of stream hashes the whole file.
        try (InputStream raw = digest == null ? stream : new DigestInputStream(stream, digest);
             InputStream decoded = file.endsWith(".gz") ? new GZIPInputStream(raw) : raw;
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(decoded, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    // Limit -1 keeps trailing empty columns, so 'a\tb\t' splits into three fields
                    // and the column-count checks see them.
                    consumer.accept(line.split("\t", -1));
                }
            }
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalStateException("Cannot read catalog resource: " + file, exception);
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns 64 lower-case hex digits.
     */
    private static String sha(String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new IllegalStateException(message);
        }
    }
}
