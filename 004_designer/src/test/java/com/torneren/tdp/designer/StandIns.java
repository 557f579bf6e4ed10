/*
 * Runs two in-process HTTP servers on loopback that answer the designer's indexer and provisioner
 * calls with fixed JSON for one source, named crm. The source holds a customer and an orders table
 * linked through orders.customer_id. start launches both servers once per JVM; each request is
 * read, its body parsed, routed by method and a path regex, and answered as JSON. The changed flag
 * switches every revision-dependent route from the first publication (revision 5, generation 1) to
 * a second one (revision 6, generation 2) that adds customer.phone. digest hashes the very strings
 * the routes serve, and RUNS and evidenceKeys let tests inspect started runs and set the
 * provisioner's key list.
 */
package com.torneren.tdp.designer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torneren.tdp.dbmodel.types.LogicalType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Pattern;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/** HTTP stand-ins for the indexer and the provisioner: one published source with two tables. */
final class StandIns {
    /**
     * One mapper is shared by these routes, DesignerTest's reply parsing and DesignerRulesTest's
     * fixtures.
     */
    static final JsonMapper JSON = JsonMapper.builder().build();
    /**
     * These ids are fixed, so tests and routes can name the same source, tables, columns and
     * publications; PUBLICATION and PUBLICATION_2 tell the two publications apart.
     */
    static final UUID SOURCE = UUID.fromString("0190a000-0000-7000-8000-000000000001");
    static final UUID CUSTOMER = UUID.fromString("0190a000-0000-7000-8000-000000000011");
    static final UUID ORDERS = UUID.fromString("0190a000-0000-7000-8000-000000000012");
    static final UUID CUSTOMER_ID = UUID.fromString("0190a000-0000-7000-8000-000000000021");
    static final UUID EMAIL = UUID.fromString("0190a000-0000-7000-8000-000000000022");
    static final UUID NAME = UUID.fromString("0190a000-0000-7000-8000-000000000023");
    static final UUID ORDER_ID = UUID.fromString("0190a000-0000-7000-8000-000000000024");
    static final UUID ORDER_CUSTOMER = UUID.fromString("0190a000-0000-7000-8000-000000000025");
    static final UUID LINK = UUID.fromString("0190a000-0000-7000-8000-000000000031");
    static final UUID RUN = UUID.fromString("0190a000-0000-7000-8000-000000000041");
    static final UUID FINDING = UUID.fromString("0190a000-0000-7000-8000-000000000051");
    static final UUID SOURCE_CONNECTION = UUID.fromString("0190a000-0000-7000-8000-000000000061");
    static final UUID TARGET_CONNECTION = UUID.fromString("0190a000-0000-7000-8000-000000000062");
    static final UUID PUBLICATION = UUID.fromString("0190a000-0000-7000-8000-000000000071");
    static final UUID PHONE = UUID.fromString("0190a000-0000-7000-8000-000000000026");
    static final UUID PUBLICATION_2 = UUID.fromString("0190a000-0000-7000-8000-000000000072");

    /** Once set, the source has a second publication at revision 6 that adds customer.phone. */
    static volatile boolean changed;

    /** The provisioner's evidence key list. */
    static volatile String evidenceKeys = "[]";

    /** Provisioner runs started by the designer: their request bodies. */
    static final List<JsonNode> RUNS = new CopyOnWriteArrayList<>();

    /**
     * The map is written only in the static initializer. Its insertion order fixes the order in
     * which digest hashes the pages.
     */
    private static final Map<String, String> MEASUREMENTS = new java.util.LinkedHashMap<>();
    private static final String FINDINGS;
    /**
     * Both servers stay null until start; indexerUrl or provisionerUrl called earlier throws a
     * NullPointerException.
     */
    private static HttpServer indexer;
    private static HttpServer provisioner;

    static {
        // A single findings page with one email_address finding on EMAIL; both next cursors are
        // null, so a client reads no further page.
        FINDINGS = ("{\"findings\":[{\"id\":\"%s\",\"columnId\":\"%s\",\"columnVersion\":1,\"runId\":\"%s\","
                + "\"domainCode\":\"email_address\",\"detectorVersion\":\"1.0.0\",\"score\":0.95,\"mainType\":\"email\","
                + "\"valuesWithoutDigits\":false,\"formats\":[]}],\"nextColumnId\":null,\"nextDomainCode\":null}")
                .formatted(FINDING, EMAIL, RUN);
        // Every metric first gets an empty page with no next offset.
        for (String metric : List.of("ROW_COUNT", "AVG_ROW_DATA_BYTES", "CHILDREN_PER_PARENT", "MATCHED_KEYS",
                "DISTINCT_COUNT", "NULL_COUNT"))
            MEASUREMENTS.put(metric, "{\"readings\":[],\"nextOffset\":null}");
        // Re-putting ROW_COUNT replaces its value but keeps its first position in the
        // LinkedHashMap. Its page holds 100 rows for customer and 500 for orders.
        MEASUREMENTS.put("ROW_COUNT", "{\"readings\":[" + rowCount(CUSTOMER, 100) + "," + rowCount(ORDERS, 500)
                + "],\"nextOffset\":null}");
    }

    /** The structure of the first (revision 5) or the second (revision 6) publication. */
    static String structure(boolean second) {
        // The phone column is appended only for the second publication, as a nullable text column
        // at position 4.
        String phone = second ? "," + column(PHONE, CUSTOMER, "phone", 4, true) : "";
        // The explicit indices (%17$d revision, %18$d generation, %19$s the optional phone column)
        // let ids repeat without repeating arguments. Key ids come from nameUUIDFromBytes, so
        // every call yields identical text.
        return """
                {"sourceId":"%1$s","engine":"postgresql","revision":%17$d,"generation":%18$d,
                 "tables":[%2$s,%3$s],
                 "columns":[%4$s,%5$s,%6$s,%7$s,%8$s%19$s],
                 "keys":[{"id":"%9$s","tableId":"%10$s","name":"customer_pk","kind":"PK","origin":"DECLARED","columnIds":["%11$s"],"enforced":true,"validated":true,"deferrable":false,"lifecycle":"ACTIVE","version":1},
                         {"id":"%12$s","tableId":"%13$s","name":"orders_pk","kind":"PK","origin":"DECLARED","columnIds":["%14$s"],"enforced":true,"validated":true,"deferrable":false,"lifecycle":"ACTIVE","version":1}],
                 "links":[{"id":"%15$s","tableId":"%13$s","name":"orders_customer_fk","origin":"DECLARED",
                           "columns":[{"position":1,"columnId":"%16$s","referencedColumnId":"%11$s","referencedColumnName":"id"}],
                           "referencedTableId":"%10$s","referencedSchema":"public","referencedTable":"customer","onDelete":"NO ACTION",
                           "enforced":true,"validated":true,"deferrable":false,"lifecycle":"ACTIVE","version":1}],
                 "checks":[]}""".formatted(SOURCE, table(CUSTOMER, "customer"), table(ORDERS, "orders"),
                column(CUSTOMER_ID, CUSTOMER, "id", 1, false), column(EMAIL, CUSTOMER, "email", 2, true),
                column(NAME, CUSTOMER, "name", 3, true), column(ORDER_ID, ORDERS, "id", 1, false),
                column(ORDER_CUSTOMER, ORDERS, "customer_id", 2, false),
                UUID.nameUUIDFromBytes("pk1".getBytes()), CUSTOMER, CUSTOMER_ID,
                UUID.nameUUIDFromBytes("pk2".getBytes()), ORDERS, ORDER_ID, LINK, ORDER_CUSTOMER,
                second ? 6 : 5, second ? 2 : 1, phone)
                .replaceAll("\\s*\\n\\s*", "");
    }

    /** The indexer's digest: the structure, the finding pages and the measurement pages in order. */
    private static String digest(boolean second) {
        try {
            // The hash follows the order of a client's reads: the structure, the findings page,
            // then each measurement page in map order, starting with ROW_COUNT. Since the same
            // strings are served, hashing what was read reproduces this value.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(structure(second).getBytes(StandardCharsets.UTF_8));
            digest.update(FINDINGS.getBytes(StandardCharsets.UTF_8));
            MEASUREMENTS.values().forEach(page -> digest.update(page.getBytes(StandardCharsets.UTF_8)));
            return HexFormat.of().formatHex(digest.digest());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private StandIns() {
    }

    /**
     * This is synchronized and returns early once started, so all test classes share one pair of
     * servers for the life of the JVM.
     */
    static synchronized void start() throws IOException {
        if (indexer != null) return;
        indexer = server(StandIns::indexer);
        provisioner = server(StandIns::provisioner);
    }

    static String indexerUrl() {
        return "http://127.0.0.1:" + indexer.getAddress().getPort();
    }

    static String provisionerUrl() {
        return "http://127.0.0.1:" + provisioner.getAddress().getPort();
    }

    private static String table(UUID id, String name) {
        // schemaId reuses the SOURCE id, and every table is an active TABLE at version 1.
        return ("{\"id\":\"%s\",\"schemaId\":\"%s\",\"schema\":\"public\",\"name\":\"%s\",\"kind\":\"TABLE\","
                + "\"tableKind\":\"TABLE\",\"lifecycle\":\"ACTIVE\",\"version\":1,\"comment\":null}")
                .formatted(id, SOURCE, name);
    }

    private static String column(UUID id, UUID table, String name, int position, boolean text) {
        // A text column is served as varchar(200), family STRING, value type TEXT, nullable, with
        // charLength 200. Any other column is integer, family OTHER, value type INTEGER, not
        // nullable and without charLength.
        LogicalType type = text ? LogicalType.text(200, false, false, false, null, "varchar(200)")
                : LogicalType.integer(32, false, "integer");
        return ("{\"id\":\"%s\",\"tableId\":\"%s\",\"name\":\"%s\",\"ordinalPosition\":%d,\"nativeType\":\"%s\","
                + "\"typeFamily\":\"%s\",\"valueType\":\"%s\",\"logicalType\":%s,%s\"nullable\":\"%s\","
                + "\"computed\":false,\"lifecycle\":\"ACTIVE\",\"version\":1}")
                .formatted(id, table, name, position, text ? "varchar(200)" : "integer", text ? "STRING" : "OTHER",
                        text ? "TEXT" : "INTEGER", JSON.writeValueAsString(type), text ? "\"charLength\":200," : "",
                        text ? "YES" : "NO");
    }

    private static String rowCount(UUID table, long rows) {
        // The reading id is derived from the table id, so the ROW_COUNT page, and with it the
        // digest, is the same on every run.
        return ("{\"id\":\"%s\",\"objectId\":\"%s\",\"objectVersion\":1,\"metric\":\"ROW_COUNT\",\"method\":\"EXACT\","
                + "\"status\":\"DONE\",\"value\":%d,\"denominator\":null,\"measuredAt\":\"2026-01-01T00:00:00Z\","
                + "\"runId\":\"%s\"}").formatted(UUID.nameUUIDFromBytes(table.toString().getBytes()), table, rows, RUN);
    }

    private record Answer(int status, String body) {
    }

    private static HttpServer server(Function<Request, Answer> routes) throws IOException {
        // Port 0 on loopback gives a free port, and the single "/" context receives every path,
        // leaving routing to the routes function.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> answer(exchange, routes));
        server.setExecutor(java.util.concurrent.Executors.newVirtualThreadPerTaskExecutor());
        server.start();
        return server;
    }

    record Request(String method, String path, String query, JsonNode body) {
        /**
         * Pattern.matches must match the whole path, so a route string without ".*" accepts only
         * that exact path.
         */
        boolean is(String verb, String pattern) {
            return method.equals(verb) && Pattern.matches(pattern, path);
        }

        /**
         * Returns the URL-decoded value of the first pair named name in the raw query, or null
         * when there is no query or no such pair. For example, "metric=ROW_COUNT&offset=0" gives
         * "ROW_COUNT" for metric.
         */
        String param(String name) {
            if (query == null) return null;
            for (String pair : query.split("&"))
                if (pair.startsWith(name + "=")) return java.net.URLDecoder.decode(pair.substring(name.length() + 1),
                        StandardCharsets.UTF_8);
            return null;
        }
    }

    private static void answer(HttpExchange exchange, Function<Request, Answer> routes) throws IOException {
        // try-with-resources closes the exchange after the reply is written. An empty request body
        // is passed on as a null body.
        try (exchange) {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body = raw.length == 0 ? null : JSON.readTree(raw);
            Answer answer = routes.apply(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), body));
            byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
            // Every answer, including a 404, is labelled application/json, which is what
            // DesignerTest.call needs in order to parse it.
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private static Answer ok(String body) {
        return new Answer(200, body);
    }

    private static Answer indexer(Request r) {
        String source = "/api/v1/sources/" + SOURCE;
        String published = source + "/catalog/published-facts";
        // changed is read once per request, so all parts of one answer describe the same
        // publication even if a test flips the flag meanwhile.
        boolean second = changed;
        if (r.is("GET", published)) return ok(("{\"sourceId\":\"%s\",\"generation\":%d,\"revision\":%d,"
                + "\"scanPublishedAt\":\"2026-01-01T00:00:00Z\",\"scanRunning\":false,\"confirmationPending\":false,"
                + "\"publicationId\":\"%s\",\"sameStructure\":false}")
                .formatted(SOURCE, second ? 2 : 1, second ? 6 : 5, second ? PUBLICATION_2 : PUBLICATION));
        if (r.is("GET", published + "/structure")) return ok(structure(second));
        if (r.is("GET", published + "/findings")) return ok(FINDINGS);
        if (r.is("GET", published + "/measurements")) return ok(MEASUREMENTS.get(r.param("metric")));
        if (r.is("GET", published + "/digest")) return ok("{\"sha256\":\"" + digest(second) + "\"}");
        // The last path segment is taken as the column id.
        if (r.is("GET", published + "/recognition/.*")) return ok(recognition(r.path().substring(r.path().lastIndexOf('/') + 1)));
        if (r.is("GET", published + "/work-statistics") || r.is("GET", published + "/comment-matches")) return ok("[]");
        if (r.is("GET", source + "/catalog/revisions")) return ok(
                "{\"sourceId\":\"%s\",\"revision\":%d,\"lastChange\":%<d}".formatted(SOURCE, second ? 6 : 5));
        if (r.is("GET", source + "/catalog/table-headers")) return ok(tableHeaders(r));
        // The revision parameter "5" returns the first structure even after the change, so older
        // revisions can still be fetched.
        if (r.is("GET", source + "/structure")) return ok(structure(second && !"5".equals(r.param("revision"))));
        if (r.is("GET", source + "/changes")) return ok(changes(second, Long.parseLong(r.param("sinceRevision"))));
        if (r.is("POST", source + "/link-tests")) return ok("{\"status\":\"DONE\",\"parent\":{\"uniqueness\":"
                + "\"UNIQUE_IN_ALL_ROWS\",\"duplicateKeys\":0,\"emptyKeys\":0}}");
        if (r.is("GET", source + "/findings")) return ok("[{\"id\":\"%s\",\"runId\":\"%s\",\"columnId\":\"%s\","
                .formatted(FINDING, RUN, EMAIL) + "\"columnVersion\":1,\"domainCode\":\"email_address\",\"score\":0.95}]");
        if (r.is("GET", source + "/evidence")) return ok("{\"source\":{\"id\":\"%s\",\"name\":\"crm\"}}".formatted(SOURCE));
        if (r.is("GET", source)) return ok("{\"id\":\"%s\",\"name\":\"crm\"}".formatted(SOURCE));
        if (r.is("GET", "/api/v1/objects/.*")) return ok("{\"sourceId\":\"%s\"}".formatted(SOURCE));
        if (r.is("GET", "/api/v1/domains")) return ok("{\"domains\":[{\"code\":\"email_address\"},{\"code\":\"person_full_name\"}]}");
        return new Answer(404, "{\"code\":\"NOT_FOUND\"}");
    }

    /** The change feed: the second publication adds customer.phone at revision 6. */
    private static String changes(boolean second, long since) {
        // The change feed is empty, and echoes since as lastRevision, until the change is made or
        // once the caller has reached revision 6. For example, since 5 after the change gives one
        // ADDED column event for phone and lastRevision 6, while since 6 gives none.
        if (!second || since >= 6) return "{\"changes\":[],\"lastRevision\":" + since + "}";
        return ("{\"changes\":[{\"revision\":6,\"runId\":\"%s\",\"runSeq\":2,\"changedAt\":\"2026-01-02T00:00:00Z\","
                + "\"objectId\":\"%s\",\"parentId\":\"%s\",\"kind\":\"COLUMN\",\"path\":\"public.customer.phone\","
                + "\"name\":\"phone\",\"version\":1,\"change\":\"ADDED\",\"changedFields\":[],\"changedValues\":[],"
                + "\"lifecycle\":\"ACTIVE\"}],\"lastRevision\":6}").formatted(RUN, PHONE, CUSTOMER);
    }

    private static String recognition(String column) {
        // Only EMAIL has a finding, matched in 95 of 100 tested values; every other column answers
        // with an empty findings list.
        String findings = column.equals(EMAIL.toString()) ? ("[{\"id\":\"%s\",\"runId\":\"%s\",\"columnId\":\"%s\","
                + "\"columnVersion\":1,\"domainCode\":\"email_address\",\"detectorVersion\":\"1.0.0\",\"score\":0.95,"
                + "\"matchedCount\":95,\"testedCount\":100,\"reasonsFor\":[],\"reasonsAgainst\":[]}]")
                .formatted(FINDING, RUN, EMAIL) : "[]";
        return "{\"columnId\":\"%s\",\"columnVersion\":1,\"active\":true,\"findings\":%s}".formatted(column, findings);
    }

    private static String tableHeaders(Request r) {
        var headers = new ArrayList<String>();
        String wanted = r.query() == null ? "" : r.query();
        // Without a tableId parameter both tables are listed. With one, each table id is looked
        // for anywhere in the raw query. For example, a query naming only ORDERS yields just
        // orders, with total 1.
        if (!wanted.contains("tableId=") || wanted.contains(CUSTOMER.toString()))
            headers.add("{\"id\":\"%s\",\"schema\":\"public\",\"name\":\"customer\",\"columnCount\":3}".formatted(CUSTOMER));
        if (!wanted.contains("tableId=") || wanted.contains(ORDERS.toString()))
            headers.add("{\"id\":\"%s\",\"schema\":\"public\",\"name\":\"orders\",\"columnCount\":2}".formatted(ORDERS));
        return "{\"sourceId\":\"%s\",\"revision\":5,\"total\":%d,\"nextOffset\":null,\"tables\":[%s]}"
                .formatted(SOURCE, headers.size(), String.join(",", headers));
    }

    private static Answer provisioner(Request r) {
        if (r.is("GET", "/api/v1/algorithms")) return ok(ALGORITHMS);
        if (r.is("GET", "/api/v1/evidence-keys")) return ok(evidenceKeys);
        if (r.is("GET", "/api/v1/masking-keys")) return ok("[]");
        if (r.is("GET", "/api/v1/masking-keys/default")) return ok("{\"available\":true}");
        if (r.is("POST", "/api/v1/rule-checks")) {
            var results = new ArrayList<String>();
            // Each submitted rule is echoed back by id with an empty findings list, all under
            // revision 5.
            r.body().path("rules").forEach(rule -> results.add("{\"id\":\"" + rule.path("id").asString() + "\",\"findings\":[]}"));
            return ok("{\"revision\":5,\"results\":[" + String.join(",", results) + "]}");
        }
        if (r.is("POST", "/api/v1/runs")) {
            // The body is recorded before replying, so a test sees the run as soon as the designer
            // gets its 202. The requestId is echoed back as the run id.
            RUNS.add(r.body());
            return new Answer(202, "{\"id\":\"" + r.body().path("requestId").asString() + "\"}");
        }
        if (r.is("GET", "/api/v1/connections/.*")) {
            String id = r.path().substring(r.path().lastIndexOf('/') + 1);
            // Only SOURCE_CONNECTION is a SOURCE connection tied to the source; any other id is
            // answered as a TARGET with a null sourceId.
            boolean source = id.equals(SOURCE_CONNECTION.toString());
            return ok("{\"id\":\"%s\",\"role\":\"%s\",\"sourceId\":%s,\"status\":\"ACTIVE\"}".formatted(id,
                    source ? "SOURCE" : "TARGET", source ? "\"" + SOURCE + "\"" : "null"));
        }
        return new Answer(404, "{\"code\":\"NOT_FOUND\"}");
    }

    /**
     * Five algorithms, each with its code, version, value types, key and uniqueness flags, format
     * preservation, parameters and protection class.
     */
    private static final String ALGORITHMS = """
            [{"code":"KEEP","version":1,"types":["TEXT","INTEGER"],"keyed":false,"unique":true,"description":"Keep",
              "formatPreserving":true,"parameters":[],"protection":{"protectionClass":"NONE","realValuesRemain":true}},
             {"code":"FAKE_EMAIL","version":2,"types":["TEXT"],"keyed":true,"unique":false,"description":"Fake email",
              "formatPreserving":false,"parameters":[],"protection":{"protectionClass":"SYNTHETIC","realValuesRemain":false}},
             {"code":"REDACT","version":2,"types":["TEXT"],"keyed":false,"unique":false,"description":"Redact",
              "formatPreserving":false,"parameters":[],"protection":{"protectionClass":"REMOVED","realValuesRemain":false}},
             {"code":"FF1_TEXT","version":1,"types":["TEXT"],"keyed":true,"unique":true,"description":"FF1 text",
              "formatPreserving":true,"parameters":[{"name":"alphabet","type":"STRING","required":false}],
              "protection":{"protectionClass":"KEYED","realValuesRemain":false}},
             {"code":"FF1_INTEGER","version":1,"types":["INTEGER"],"keyed":true,"unique":true,"description":"FF1 integer",
              "formatPreserving":true,"parameters":[],"protection":{"protectionClass":"KEYED","realValuesRemain":false}}]""";
}
