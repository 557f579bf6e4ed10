/*
 * Keeps a signed, hash-chained evidence ledger in the database. The constructor loads the signing
 * key from settings, or generates a temporary one when the setting is empty. Once the application
 * is ready, registerKey stores that key's public half under "designer", and syncProvisionerKeys
 * stores the Provisioner's keys under "provisioner". append must run inside the caller's
 * transaction: it locks the ledger head, places the package at the next sequence linked to the
 * head's hash, signs and stores it, and advances the head. export, keyList and trust read the
 * packages and keys back so they can be verified.
 */
package com.torneren.tdp.designer.app.evidence;

import com.torneren.tdp.designer.app.provisioner.ProvisionerClient;
import com.torneren.tdp.designer.app.service.DesignerException;
import com.torneren.tdp.designer.app.store.EvidenceEntities;
import com.torneren.tdp.shared.evidence.EvidenceKey;
import com.torneren.tdp.shared.evidence.EvidenceLedger;
import com.torneren.tdp.shared.evidence.EvidencePackage;
import com.torneren.tdp.shared.evidence.EvidenceVerifier;

import java.time.Clock;
import java.time.DateTimeException;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.databind.JsonNode;

/**
 * The evidence ledger: registers the Designer's signing key, keeps the Provisioner's public keys,
 * appends signed packages to the chained ledger and exports it.
 */
@Service
public class EvidenceLedgerService {

  private static final Logger LOG = LoggerFactory.getLogger(EvidenceLedgerService.class);

  /**
   * These values are stored as the key's service and used to find the keys that are current for
   * that service.
   */
  public static final String DESIGNER = "designer";
  public static final String PROVISIONER = "provisioner";

  private final EvidenceEntities.Packages packages;
  private final EvidenceEntities.Contents contents;
  private final EvidenceEntities.LedgerHeads heads;
  private final EvidenceEntities.Keys keys;
  private final ProvisionerClient provisioner;
  private final Clock clock;
  /**
   * Signs every appended package, and its id is stored on each package row.
   */
  private final EvidenceKey signing;

  public EvidenceLedgerService(
      EvidenceEntities.Packages packages,
      EvidenceEntities.Contents contents,
      EvidenceEntities.LedgerHeads heads,
      EvidenceEntities.Keys keys,
      ProvisionerClient provisioner,
      EvidenceSettings settings,
      Clock clock) {
    this.packages = packages;
    this.contents = contents;
    this.heads = heads;
    this.keys = keys;
    this.provisioner = provisioner;
    this.clock = clock;
    // With no configured key, each start makes a new key pair, and registering it retires the
    // previous designer key.
    if (settings.signingKey().isEmpty()) {
      signing = EvidenceKey.generate();
      LOG.warn(
          "event=evidence_signing_key_temporary key_id={} reason=tdp.evidence.signing-key is not"
              + " set; packages signed now cannot be trusted after a restart",
          signing.keyId());
    } else {
      signing = EvidenceKey.fromText(settings.signingKey());
    }
  }

  /** Makes sure this installation's public key is known, so its own packages verify. */
  @EventListener(ApplicationReadyEvent.class)
  @Transactional
  public void registerKey() {
    // validFrom is the current time and retiredAt is null, so this key becomes the current
    // designer key.
    register(DESIGNER, signing.keyId(), signing.publicKeyPem(), clock.instant(), null);
  }

  private void register(String service, String keyId, String pem, Instant validFrom, Instant retiredAt) {
    // A known id is left untouched, so registering again on each start or sync neither duplicates
    // a key nor re-retires one. A retiredAt reported later for a known key is not applied here.
    if (keys.existsById(keyId)) {
      return;
    }
    Instant now = clock.instant();
    EvidenceEntities.EvidenceKey key = new EvidenceEntities.EvidenceKey(keyId, service, pem, validFrom);
    // Only one key per service is current at a time. A key that arrives already retired is stored
    // as retired and leaves the current key as is.
    if (retiredAt != null) {
      key.retire(retiredAt);
    } else {
      // Every key still current for the service is retired at now, leaving the new key as the only
      // current one.
      for (EvidenceEntities.EvidenceKey k : keys.current(service)) {
        k.retire(now);
      }
    }
    keys.save(key);
    LOG.info("event=evidence_key_registered service={} key_id={}", service, keyId);
  }

  /** Learns the Provisioner's keys; a key whose id does not match its public key is rejected. */
  @Transactional
  public void syncProvisionerKeys() {
    try {
      Optional<JsonNode> body =
          provisioner.evidenceRead("GET /api/v1/evidence-keys", "/api/v1/evidence-keys");
      // A missing body or a body that is not a JSON array leaves the keys unchanged.
      if (body.isEmpty() || !body.get().isArray()) {
        return;
      }
      for (JsonNode k : body.get()) {
        // Missing fields read as empty strings, and such entries are skipped.
        String id = k.path("keyId").asString("");
        String pem = k.path("publicKey").asString("");
        if (id.isEmpty() || pem.isEmpty()) {
          continue;
        }
        // The id is recomputed from the PEM; an entry whose id differs from the recomputed one is
        // logged and skipped.
        if (!id.equals(EvidenceKey.keyId(EvidenceKey.fromPem(pem)))) {
          LOG.warn("event=evidence_key_rejected service=provisioner key_id={}", id);
          continue;
        }
        Instant from =
            k.hasNonNull("validFrom")
                ? Instant.parse(k.path("validFrom").asString())
                : clock.instant();
        register(PROVISIONER, id, pem, from,
            k.hasNonNull("retiredAt") ? Instant.parse(k.path("retiredAt").asString()) : null);
        // register returns early for a known id, so a key first stored as current and later
        // reported retired is retired here. The filter keeps an earlier retirement time rather
        // than overwriting it.
        if (k.hasNonNull("retiredAt")) {
          keys.findById(id)
              .filter(row -> row.getRetiredAt() == null)
              .ifPresent(row -> row.retire(Instant.parse(k.path("retiredAt").asString())));
        }
      }
    } catch (DesignerException | IllegalArgumentException | DateTimeException e) {
      LOG.warn("event=evidence_keys_sync_failed reason={}", e.getClass().getSimpleName());
    }
  }

  public String keyId() {
    return signing.keyId();
  }

  /**
   * Builds and stores the next package in the caller's transaction. The head is taken under a lock
   * and advanced to the new package.
   */
  @Transactional(propagation = Propagation.MANDATORY)
  public EvidenceEntities.EvidencePackage append(
      EvidenceEntities.Header header, EvidencePackage.Content content) {
    // MANDATORY propagation means the caller's transaction covers both this locked read and the
    // advance below. If the head is missing, an IllegalStateException is thrown.
    EvidenceEntities.LedgerHead head =
        heads
            .lock()
            .orElseThrow(() -> new IllegalStateException("The ledger head is missing"));
    // For example, a head at sequence 41 with hash H places the new package at 42 with previous
    // hash H.
    EvidencePackage.LedgerPosition position =
        new EvidencePackage.LedgerPosition(head.sequence() + 1, head.sha256());
    // The package id comes from the header and the position from the head; every other field is
    // copied from content.
    EvidencePackage.Content placed =
        new EvidencePackage.Content(
            header.id(),
            content.kind(),
            content.subject(),
            content.createdAt(),
            content.createdBy(),
            content.products(),
            position,
            content.evidence(),
            content.files(),
            content.embedded());
    EvidencePackage.Built built = EvidencePackage.build(placed, signing);
    // The row records the package hash, the previous hash and the evidenceSha256 value from the
    // manifest, so the chain can be checked without opening the zip.
    EvidenceEntities.EvidencePackage row =
        new EvidenceEntities.EvidencePackage(
            header,
            position.sequence(),
            built.sha256(),
            position.previousSha256(),
            String.valueOf(built.manifest().get("evidenceSha256")),
            signing.keyId(),
            built.zip().length);
    packages.save(row);
    contents.save(new EvidenceEntities.EvidenceContent(header.id(), built.zip()));
    // The head is advanced only after the row and content are saved, to the sequence and hash just
    // stored.
    head.advance(position.sequence(), built.sha256());
    LOG.info(
        "event=evidence_ledger_head sequence={} package={} kind={} sha256={} previous={}",
        position.sequence(),
        header.id(),
        header.kind(),
        built.sha256(),
        position.previousSha256());
    return row;
  }

  @Transactional(readOnly = true)
  public EvidenceLedger.Export export() {
    List<EvidenceLedger.Entry> entries =
        packages.ledger().stream()
            .map(
                p -> {
                  EvidenceEntities.Header h = p.header();
                  return new EvidenceLedger.Entry(
                      p.getSequence(),
                      p.getId().toString(),
                      p.getKind(),
                      h.subjectType(),
                      h.subjectId(),
                      p.getPackageSha256(),
                      p.getPreviousSha256(),
                      p.getKeyId(),
                      h.createdAt());
                })
            .toList();
    return new EvidenceLedger.Export(clock.instant(), entries, keyList());
  }

  @Transactional(readOnly = true)
  public List<EvidenceLedger.Key> keyList() {
    return keys.ordered().stream()
        .map(
            k ->
                new EvidenceLedger.Key(
                    k.getKeyId(),
                    k.getService(),
                    k.getPublicKey(),
                    k.getValidFrom(),
                    k.getRetiredAt()))
        .toList();
  }

  /** The trust derived from the exported ledger and its keys. */
  @Transactional(readOnly = true)
  public EvidenceVerifier.Trust trust() {
    // Trust is computed from a fresh export each time, so it always reflects the packages and keys
    // stored at the moment of the call.
    return EvidenceLedger.trust(export());
  }
}
