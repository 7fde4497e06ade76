/*
 * Carries the target service and, for record messages, the event's property map; flush messages
 * leave params null.
 */
package com.vellatia.sdk.tk_logger_sdk.service;

import java.util.Map;

public class EventMessage {
    public EventService service;
    public Map<String, Object> params;

    public EventMessage(EventService service) {
        this.service = service;
    }

    public EventMessage(EventService service, Map<String, Object> params) {
        this.service = service;
        this.params = params;
    }
}
