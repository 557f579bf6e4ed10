package com.torneren.tdp.shared.json;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CanonicalJsonTest {

	@Test
	void ordersKeysByUtf16UnitsAndUsesTheShortestEscapes() {
		var map = new LinkedHashMap<String, Object>();
		// U+FB01 sorts after the surrogate pair of U+1F600 in UTF-16, though its code point is lower.
		map.put("\uFB01", 1);
		map.put("\uD83D\uDE00", 2L);
		map.put("b", Arrays.asList("q\"\\/\n\t\u0001\u001f\u007f é", null, true));
		map.put("a", Map.of());
		var text = CanonicalJson.text(map);

		assertThat(text).isEqualTo("{\"a\":{},\"b\":[\"q\\\"\\\\/\\n\\t\\u0001\\u001f\u007f é\",null,true],"
			+ "\"\uD83D\uDE00\":2,\"\uFB01\":1}");
		assertThat(CanonicalJson.isCanonical(text)).isTrue();
		assertThat(CanonicalJson.sha256(Map.of()))
			.isEqualTo("44136fa355b3678a1146ad16f7e8649e94fb4fc21fe77e8310c060f61caaff8a");
	}

	@Test
	void rewritesJsonTextCanonicallyAndRejectsWhatHasNoCanonicalForm() {
		assertThat(CanonicalJson.textJson(" { \"b\" : [1, \"\\u0041\\/\"], \"a\" : -0 } "))
			.isEqualTo("{\"a\":0,\"b\":[1,\"A/\"]}");
		assertThat(CanonicalJson.sha256Json("{ }")).isEqualTo(CanonicalJson.sha256(Map.of()));

		assertThatThrownBy(() -> CanonicalJson.textJson("{\"a\":1.5}")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> CanonicalJson.textJson("{\"a\":1,\"a\":2}")).isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> CanonicalJson.text(List.of(new BigDecimal("1.5"))))
			.isInstanceOf(IllegalArgumentException.class);
		assertThatThrownBy(() -> CanonicalJson.text(Map.of(1, "x"))).isInstanceOf(IllegalArgumentException.class);
	}

	@Test
	void rejectsNonCanonicalText() throws Exception {
		for (var text : List.of("{\"b\":1,\"a\":2}", "{\"a\":1,\"a\":1}", "[1, 2]", "[\"\\/\"]", "[\"\\u0041\"]",
			"[\"\\u000A\"]", "[\"\\u001F\"]", "[1.0]", "[1e2]", "[-0]", "[1] ")) {
			assertThat(CanonicalJson.isCanonical(text)).as(text).isFalse();
			assertThat(CanonicalJson.isCanonical(new StringReader(text))).as(text).isFalse();
		}
		assertThat(CanonicalJson.isCanonical(new StringReader("{\"a\":[\"\\u001f\"],\"b\":-1}"))).isTrue();
	}
}
