/*
 * Builds the JSON bodies for notification subscribe and unsubscribe requests. Subscribe carries
 * service, token and vendor; unsubscribe carries only the service, or nothing.
 */
package io.summa.coligo.grid.notification;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class NotificationSubscribeMapper {
    private static final String SERVICE = "service";
    private static final String TOKEN = "token";
    private static final String VENDOR = "vendor";

    /**
     * Each call builds its node from a fresh ObjectMapper, so calls share no state.
     */
    public static JsonNode mapNotificationSubscribe(String service, String token, String vendor) {
        ObjectNode node = new ObjectMapper().createObjectNode();
        node.put(SERVICE, service);
        node.put(TOKEN, token);
        node.put(VENDOR, vendor);
        return node;
    }

    public static JsonNode mapNotificationUnsubscribe(String service) {
        ObjectNode node = new ObjectMapper().createObjectNode();
        node.put(SERVICE, service);
        return node;
    }

    /**
     * Returns an empty object, for an unsubscribe that names no service.
     */
    public static JsonNode mapNotificationUnsubscribe() {
        return new ObjectMapper().createObjectNode();
    }

}
