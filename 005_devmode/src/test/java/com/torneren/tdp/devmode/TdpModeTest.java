/*
 * Checks TdpMode.parse: null or blank means PRODUCTION, the exact lowercase dev means DEV, and a
 * differently cased value is rejected with IllegalArgumentException.
 */
package com.torneren.tdp.devmode;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

class TdpModeTest {

  @Test
  void parsesTheModeExactlyAndDefaultsToProduction() {
    assertThat(TdpMode.parse(null)).isEqualTo(TdpMode.PRODUCTION);
    assertThat(TdpMode.parse(" ")).isEqualTo(TdpMode.PRODUCTION);
    assertThat(TdpMode.parse("dev")).isEqualTo(TdpMode.DEV);
    assertThatThrownBy(() -> TdpMode.parse("DEV")).isInstanceOf(IllegalArgumentException.class);
  }
}
