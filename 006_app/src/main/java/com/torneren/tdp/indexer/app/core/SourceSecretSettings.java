/*
 * Binds and validates the source-secrets location when the record is constructed: the directory
 * must be absolute and is normalized. No protected directory may be relative, contain it, or lie
 * inside it.
 */
package com.torneren.tdp.indexer.app.core;

import java.nio.file.Path;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/** Location of source passwords, kept apart from the protected directories. */
@ConfigurationProperties("tdp.source-secrets")
public record SourceSecretSettings(Path directory, List<Path> protectedDirectories) {

  public SourceSecretSettings {
    if (directory == null || !directory.isAbsolute()) {
      throw new IllegalArgumentException("Source secrets need an absolute directory");
    }
    directory = directory.normalize();
    // A null list or a null element throws here, and the copy cannot be changed later.
    protectedDirectories = List.copyOf(protectedDirectories);
    // Paths are compared lexically after normalization.
    for (Path protectedDirectory : protectedDirectories) {
      if (!protectedDirectory.isAbsolute()
          || overlaps(directory, protectedDirectory.normalize())) {
        throw new IllegalArgumentException(
            "Source secrets must be separate from application secrets and runtime files");
      }
    }
  }

  static boolean overlaps(Path one, Path two) {
    // Path.startsWith compares whole name elements, so /a/b overlaps /a but not /ab.
    return one.startsWith(two) || two.startsWith(one);
  }
}
