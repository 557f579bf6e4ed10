/*
 * Turns a stored source password reference into the password text. Sealed values are opened with
 * the PasswordSeal. Anything else must be a file: reference that check confirms is an absolute
 * path under the configured directory, outside every protected directory, and a readable regular
 * file; its contents are then read and stripped. Every failure becomes an IndexerException with
 * PASSWORD_KEY_MISSING or INVALID_SECRET_REF, and the underlying cause is not attached.
 */
package com.torneren.tdp.indexer.app.core;

import com.torneren.tdp.jdbc.PasswordSeal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Source passwords: either sealed values stored with the source, or {@code file:<absolute path>} references to
 * files inside the source-secret directory.
 */
public class SourceSecrets {

  private static final String FILE = "file:";

  private final SourceSecretSettings settings;
  private final PasswordSeal seal;

  public SourceSecrets(SourceSecretSettings settings, PasswordSeal seal) {
    this.settings = settings;
    this.seal = seal;
  }

  /** The password behind a stored reference. */
  public String read(String secretRef) {
    if (PasswordSeal.isSealed(secretRef)) {
      // A null seal means no password key is configured, so sealed values fail here rather than
      // fall through to the file path.
      if (seal == null) {
        throw new IndexerException("PASSWORD_KEY_MISSING", "No password key is configured to open sealed passwords");
      }
      try {
        return seal.open(secretRef);
      } catch (IllegalArgumentException e) {
        throw new IndexerException("INVALID_SECRET_REF", "The sealed password does not open with the password key");
      }
    }
    Path file = check(secretRef);
    try {
      // Surrounding whitespace, such as a trailing newline in the file, is removed.
      return Files.readString(file).strip();
    } catch (IOException e) {
      throw new IndexerException("INVALID_SECRET_REF", "The source password file cannot be read");
    }
  }

  /**
   * Accepts only a readable {@code file:} reference with an absolute path inside the source-secret directory and
   * outside the protected directories.
   */
  public Path check(String ref) {
    if (ref == null || !ref.startsWith(FILE)) {
      throw new IndexerException("INVALID_SECRET_REF", "Source passwords use file: references");
    }
    Path given = Path.of(ref.substring(FILE.length()));
    if (!given.isAbsolute()) {
      throw new IndexerException("INVALID_SECRET_REF", "The secret file reference must be an absolute path");
    }
    // Normalizing removes .. segments before the prefix tests, so file:/secrets/../etc/x is judged
    // as /etc/x.
    Path file = given.normalize();
    // Path.startsWith compares whole name elements, so /a/bc does not count as inside /a/b.
    boolean isProtected = settings.protectedDirectories().stream().anyMatch(dir -> file.startsWith(dir.normalize()));
    if (!file.startsWith(settings.directory()) || isProtected) {
      throw new IndexerException("INVALID_SECRET_REF", "The secret file must be inside the source-secret directory");
    }
    if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
      throw new IndexerException("INVALID_SECRET_REF", "The secret file cannot be read");
    }
    return file;
  }

  /** Seals a typed password for storage with the source. */
  public String seal(String password) {
    if (seal == null) {
      throw new IndexerException("PASSWORD_KEY_MISSING", "No password key is configured to seal passwords");
    }
    return seal.seal(password);
  }
}
