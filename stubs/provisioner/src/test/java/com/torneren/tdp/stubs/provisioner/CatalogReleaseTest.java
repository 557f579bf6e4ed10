package com.torneren.tdp.stubs.provisioner;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;
import com.torneren.tdp.designer.app.indexer.IndexerClient;
import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.security.OutgoingToken;
import com.torneren.tdp.designer.core.release.Draft;
import com.torneren.tdp.designer.core.release.Resolver;
import com.torneren.tdp.designer.core.release.SourceFacts;
import com.torneren.tdp.designer.core.treatment.ColumnPolicy;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

/**
 * The catalog as the designer reads it and checks a release: a table with an integer key, a unique email, a phone and
 * a birth date under the MASK_FOUND copy policy.
 */
class CatalogReleaseTest {

  static final UUID SOURCE = UUID.randomUUID();
  static final UUID TABLE = UUID.randomUUID();
  static final UUID ID = UUID.randomUUID();
  static final UUID EMAIL = UUID.randomUUID();
  static final UUID PHONE = UUID.randomUUID();
  static final UUID BIRTH = UUID.randomUUID();

  static String column(UUID id, String name, String type, String family, String length, String nullable) {
    return ("{\"id\":\"%s\",\"tableId\":\"%s\",\"name\":\"%s\",\"ordinalPosition\":1,\"nativeType\":\"%s\","
        + "\"typeFamily\":\"%s\",\"valueType\":\"%s\",%s\"nullable\":\"%s\",\"version\":1}")
        .formatted(id, TABLE, name, type, family, type, length, nullable);
  }

  @Test
  void maskFoundPlanPassesTheReleaseCheckAndTheRuleChecks() throws Exception {
    Catalog catalog = new Catalog();
    byte[] body = Peers.JSON.writeValueAsBytes(catalog.algorithms());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/v1/algorithms", exchange -> {
      try (exchange) {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      }
    });
    server.start();
    try {
      var algorithms = new ProvisionerClient("http://127.0.0.1:" + server.getAddress().getPort(), new OutgoingToken(
          new StaticListableBeanFactory().getBeanProvider(ClientRegistrationRepository.class))).algorithms();
      SourceFacts facts = IndexerClient.facts(SOURCE, Peers.JSON.readTree("""
          {"revision":1,"engine":"postgresql",
           "tables":[{"id":"%s","schema":"shop","name":"customer","kind":"TABLE","version":1}],
           "columns":[%s,%s,%s,%s],
           "keys":[{"id":"%s","tableId":"%s","kind":"PK","origin":"DECLARED","columnIds":["%s"],"version":1},
                   {"id":"%s","tableId":"%s","kind":"UNIQUE","origin":"DECLARED","columnIds":["%s"],"version":1}],
           "links":[],"checks":[]}""".formatted(TABLE,
          column(ID, "id", "INTEGER", "INTEGER", "", "NO"),
          column(EMAIL, "email", "TEXT", "STRING", "\"charLength\":200,", "NO"),
          column(PHONE, "phone", "TEXT", "STRING", "\"charLength\":30,", "YES"),
          column(BIRTH, "birth_date", "DATE", "DATE", "", "YES"),
          UUID.randomUUID(), TABLE, ID, UUID.randomUUID(), TABLE, EMAIL)));
      var types = Map.of(EMAIL, "EMAIL", PHONE, "PHONE_NUMBER", BIRTH, "BIRTH_DATE").entrySet().stream()
          .collect(Collectors.toMap(Map.Entry::getKey, e -> new Draft.Type(UUID.randomUUID(), e.getValue(), null)));
      Draft draft = new Draft(UUID.randomUUID(), SOURCE, "BLOCK", 1_000_000,
          Map.of(TABLE, new Draft.TableSetting("ROOT", null, null)), Map.of(), List.of(), Map.of(),
          types.values().stream().collect(Collectors.toMap(Draft.Type::id, t -> t)), Map.of(), List.of(), List.of(),
          List.of()).withPolicy(new ColumnPolicy.Selection(ColumnPolicy.Settings.of(ColumnPolicy.Preset.MASK_FOUND),
              null, null, Map.of(), types.entrySet().stream()
                  .collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().id()))));

      var result = Resolver.resolve(facts, draft, algorithms);

      assertThat(result.problems()).filteredOn(p -> p.severity().equals("BLOCKING")).isEmpty();
      assertThat(result.columns().stream().collect(Collectors.toMap(Resolver.ResolvedColumn::columnId,
          c -> c.spec().code()))).containsEntry(ID, "KEEP").containsEntry(PHONE, "FF1_DIGITS")
          .containsEntry(BIRTH, "DATE_SHIFT");
      var capacities = facts.columns().stream()
          .collect(Collectors.toMap(SourceFacts.Column::id, SourceFacts.Column::capacity));
      for (var column : result.columns()) {
        assertThat(catalog.check(column.spec().code(), column.spec().version(), column.spec().parameters(),
            capacities.get(column.columnId()))).as(column.spec().toString()).isEmpty();
      }
    } finally {
      server.stop(0);
    }
  }
}
