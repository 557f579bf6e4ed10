package com.torneren.tdp.indexer.engine;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class HashesTest {

  @Test
  void expressionKeysIgnoreLayoutButNotQuotedText() {
    String key = Hashes.normalizeExpression("(price >= 0 AND status IS NOT NULL)");

    assertThat(Hashes.normalizeExpression("  ( ( PRICE>=0  and\n status is not null ) )"))
        .isEqualTo(key).isEqualTo("price>=0 and status is not null");
    assertThat(Hashes.normalizeExpression("(a) + (b)")).isEqualTo("(a)+(b)");
    assertThat(Hashes.normalizeExpression("code = 'A  b'")).isEqualTo("code='A  b'");
    assertThat(Hashes.shortHash(key)).hasSize(16).isEqualTo(Hashes.sha256(key).substring(0, 16));
  }
}
