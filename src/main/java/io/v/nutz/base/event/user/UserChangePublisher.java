package io.v.nutz.base.event.user;

import io.v.nutz.util.ViResource;

import org.nutz.integration.jedis.pubsub.PubSubService;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

public class UserChangePublisher {

    public static final String CHANNEL = "user:change";

    /**
     * Publishes the message as JSON on the Redis channel, for every node and module that listens.
     */
    public static void broadcast(UserChangeMsg msg) {
        ViResource.ioc.get(PubSubService.class, "pubSubService").fire(CHANNEL, Json.toJson(msg, JsonFormat.compact()));
    }
}
