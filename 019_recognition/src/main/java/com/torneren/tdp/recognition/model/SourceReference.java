/*
 * Records a rule's provenance as an id, URL, license and revision; all four are required.
 */
package com.torneren.tdp.recognition.model;

import java.net.URI;
import java.util.Objects;
import java.util.regex.Pattern;

/** Provenance for a recognizer rule. */
public record SourceReference(String id, URI url, String license, String revision) {
  private static final Pattern ID_FORMAT = Pattern.compile("[A-Za-z0-9_.-]{1,100}");

  public SourceReference {
    Objects.requireNonNull(id, "id");
    Objects.requireNonNull(url, "url");
    Objects.requireNonNull(license, "license");
    Objects.requireNonNull(revision, "revision");
    // An id like 'rules-1.2' passes. A relative URI such as 'docs/rules' fails isAbsolute because
    // it has no scheme.
    if (!ID_FORMAT.matcher(id).matches() || !url.isAbsolute()) {
      throw new IllegalArgumentException("Invalid source reference");
    }
  }
}
