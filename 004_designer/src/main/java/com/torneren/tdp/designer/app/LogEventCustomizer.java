/*
 * Spring Boot's structured JSON logging calls customize once to register an event member, and for
 * each log event action supplies its value. whenNotNull leaves the member out when action returns
 * null, which happens when the message does not start with event=.
 */
package com.torneren.tdp.designer.app;

import ch.qos.logback.classic.spi.ILoggingEvent;

import org.springframework.boot.json.JsonWriter;
import org.springframework.boot.logging.structured.StructuredLoggingJsonMembersCustomizer;

/// Adds an `event` object whose `action` is the word after a leading `event=` in the message.
public final class LogEventCustomizer
        implements StructuredLoggingJsonMembersCustomizer<ILoggingEvent> {

    @Override
    public void customize(JsonWriter.Members<ILoggingEvent> members) {
        members.add("event", LogEventCustomizer::action)
                .whenNotNull()
                .usingMembers(event ->
                        event.add("action", value -> (String) value)
                );
    }

    static String action(ILoggingEvent event) {
        var message = event.getFormattedMessage();
        if (message == null || !message.startsWith("event=")) {
            return null;
        }
        var space = message.indexOf(' ');
        // 6 is the length of "event=". For "event=api_error code=X" the first space is at index
        // 15, so the action is "api_error". With no space the rest of the message is taken, and
        // "event= x" gives an empty action.
        return space < 0 ? message.substring(6) : message.substring(6, space);
    }
}
