/*
 * Caches one LantuController per user-and-server key in a static map, creating each lazily on
 * first request and dropping all of a user's entries at once. Both methods synchronize on the
 * class, so a lookup and its lazy insert happen as one step.
 */
package com.zalderia.blueprint.buz;

import com.zalderia.blueprint.syncmanager.LantuController;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One LantuController per user and server, kept until the user's account is removed.
 */
public class ControllerHolder {

    public static final Map<String, LantuController> controllers = new HashMap<>();

    public static String keyOf(String userId, String serverId) {
        // A null serverId gives the same key as an empty one, e.g. user "u1" with null or "" gives
        // "u1&"; the "&" is what removeController matches as a prefix.
        return userId + "&" + (serverId == null ? "" : serverId);
    }

    public static synchronized LantuController getController(String userId, String serverId) {
        String key = keyOf(userId, serverId);
        LantuController controller = controllers.get(key);
        if (controller == null) {
            // Created only when no entry exists, so repeated calls with the same pair return the
            // same instance.
            controller = LantuController.create(userId, serverId);
            controllers.put(key, controller);
        }
        return controller;
    }

    /**
     * Drops every controller of the user.
     */
    public static synchronized void removeController(String userId) {
        String prefix = userId + "&";
        Iterator<String> iterator = controllers.keySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith(prefix)) {
                // Removing through the iterator is needed to delete entries while walking the key
                // set, and removing a key also removes its map entry.
                iterator.remove();
            }
        }
    }
}
