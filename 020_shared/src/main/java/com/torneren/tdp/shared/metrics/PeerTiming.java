package com.torneren.tdp.shared.metrics;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/// Times calls to other TDP components and passes the current run's root in
/// a header.
public final class PeerTiming {

	private PeerTiming() {
	}

	/// Sets the run header when the current run has a root.
	public static void addHeader(HttpRequest.Builder builder) {
		MetricScope.current().flatMap(MetricRun::root)
			.ifPresent(root -> builder.setHeader(RunRef.HEADER, root.header()));
	}

	/// Server errors and failed sends mark the step as failed.
	public static <T> HttpResponse<T> send(HttpClient client, HttpRequest.Builder builder,
			HttpResponse.BodyHandler<T> body, String component, String route)
			throws IOException, InterruptedException {
		// Added before the request is built, so the sent request carries the header.
		addHeader(builder);
		// The route must match the part pattern, or IllegalArgumentException is thrown before
		// anything is sent.
		try (var timer = MetricScope.step(StepKey.of("PEER", component).part(route))) {
			try {
				var response = client.send(builder.build(), body);
				// Client errors count as success; only 500 and above mark the step as failed.
				if (response.statusCode() >= 500) {
					timer.failed();
				}
				return response;
			} catch (IOException | InterruptedException e) {
				// Marked failed and then rethrown; the timer is still closed by
				// try-with-resources.
				timer.failed();
				throw e;
			}
		}
	}
}
