package com.torneren.tdp.indexer.app.core;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.torneren.tdp.jdbc.PasswordSeal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SourceSecretsTest {

    @TempDir
    Path root;

    private SourceSecrets secrets(PasswordSeal seal) throws IOException {
        return new SourceSecrets(new SourceSecretSettings(Files.createDirectories(root.resolve("sources")),
                List.of(root.resolve("indexer"))), seal);
    }

    @Test
    void aFileInsideTheSourceDirectoryIsReadAndEveryOtherReferenceRefused() throws IOException {
        var secrets = secrets(null);
        Files.writeString(root.resolve("sources/shop"), "secret\n");
        Files.writeString(root.resolve("outside"), "secret");
        assertThat(secrets.read("file:" + root.resolve("sources/shop"))).isEqualTo("secret");
        for (String ref : List.of("shop", "file:sources/shop", "file:" + root.resolve("outside"),
                "file:" + root.resolve("sources/../outside"), "file:" + root.resolve("sources/missing"))) {
            assertThatThrownBy(() -> secrets.read(ref)).as(ref)
                    .isInstanceOfSatisfying(IndexerException.class,
                            e -> assertThat(e.code()).isEqualTo("INVALID_SECRET_REF"));
        }
    }

    @Test
    void aSealedPasswordOpensOnlyWithItsKey() throws IOException {
        String sealed = secrets(new PasswordSeal("key one")).seal("secret");
        assertThat(sealed).startsWith(PasswordSeal.PREFIX).doesNotContain("secret");
        assertThat(secrets(new PasswordSeal("key one")).read(sealed)).isEqualTo("secret");
        assertThatThrownBy(() -> secrets(new PasswordSeal("key two")).read(sealed))
                .isInstanceOfSatisfying(IndexerException.class,
                        e -> assertThat(e.code()).isEqualTo("INVALID_SECRET_REF"));
        assertThatThrownBy(() -> secrets(null).read(sealed))
                .isInstanceOfSatisfying(IndexerException.class,
                        e -> assertThat(e.code()).isEqualTo("PASSWORD_KEY_MISSING"));
    }
}
