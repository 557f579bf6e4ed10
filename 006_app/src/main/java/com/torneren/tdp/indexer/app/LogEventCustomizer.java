package com.torneren.tdp.indexer.app;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.springframework.boot.json.JsonWriter;
import org.springframework.boot.logging.structured.StructuredLoggingJsonMembersCustomizer;

/**
 * Lifts the bounded {@code action} out of the {@code event=...}
 * convention, so log sinks can aggregate the events without a parser;
 * the free text stays in {@code message}.
 */
public final class LogEventCustomizer implements StructuredLoggingJsonMembersCustomizer<ILoggingEvent> {

    @Override
    public void customize(JsonWriter.Members<ILoggingEvent> members) {
        // A null action leaves out the event member entirely. Otherwise it is written as an object
        // holding one action field.
        members.add("event", LogEventCustomizer::action).whenNotNull()
                .usingMembers(event -> event.add("action", action -> action));
    }

    /** The leading token of an {@code event=NAME ...} message, or null. */
    static String action(ILoggingEvent event) {
        var message = event.getFormattedMessage();
        if (message == null || !message.startsWith("event=")) {
            return null;
        }
        // Only the first space-separated token is kept. For example "event=catalog_ready
        // schema_version=3" yields "catalog_ready".
        return message.substring("event=".length()).split(" ", 2)[0];
    }
}
