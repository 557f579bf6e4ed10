package com.torneren.tdp.stubs.provisioner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

/**
 * Connections are the indexer's registered sources: a test database is a TARGET, any other source a SOURCE that
 * owns itself.
 */
@Component
class Connections {

  private final Peers peers;

  Connections(Peers peers) {
    this.peers = peers;
  }

  Map<String, Object> get(UUID id) {
    var source = peers.indexer("/api/v1/sources/" + id);
    if (source.status() == 404) {
      throw new ProvisionerException(HttpStatus.NOT_FOUND, "NOT_FOUND", "No such connection");
    }
    if (!source.ok()) {
      throw Peers.unavailable("INDEXER");
    }
    boolean target = source.body().path("testDatabase").asBoolean();
    var out = new LinkedHashMap<String, Object>();
    out.put("id", id.toString());
    out.put("name", source.body().path("name").asString(""));
    out.put("role", target ? "TARGET" : "SOURCE");
    out.put("sourceId", target ? null : id.toString());
    out.put("status", "ACTIVE");
    return out;
  }
}
