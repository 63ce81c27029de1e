// Stand-in for the cabinets themselves (door lock, sensors): the control a run uses to play the customer at a cabinet.
package com.lansavex.phone.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * What the cabinet reports to the API server, called by a run (test or start script) instead of a
 * customer's hands. Each call acts on the door session a scan opened (see DoorApi) and throws
 * IllegalStateException when the cabinet is not in the state that step needs.
 */
public final class Cabinets {

    private Cabinets() {
    }

    /** The door of the unlocked cabinet is opened. */
    public static void openDoor(String sim) {
        synchronized (Store.class) {
            JSONObject door = door(sim, "unlocked");
            if (!DoorApi.unlocked(door)) {
                door.put("state", "locked");
                throw new IllegalStateException("cabinet " + sim + " locked itself before the door was opened");
            }
            door.put("state", "open");
        }
    }

    /** Goods are taken from the open cabinet (a negative count puts them back). */
    public static void take(String sim, String skuid, int count) {
        synchronized (Store.class) {
            JSONObject door = door(sim, "open");
            JSONObject stock = Store.find("cabinets", "deviceId", sim).getJSONObject("stock");
            JSONObject taken = door.getJSONObject("taken");
            int left = stock.getIntValue(skuid) - count, now = taken.getIntValue(skuid) + count;
            if (!stock.containsKey(skuid) || left < 0 || now < 0) {
                throw new IllegalStateException("cabinet " + sim + " cannot give " + count + " of " + skuid);
            }
            stock.put(skuid, left);
            taken.put(skuid, now);
        }
    }

    /**
     * The door is closed. Settled: the server makes the (unpaid) order of the goods taken at once;
     * otherwise the session waits for {@link #settle(String)}. Returns the order number, or null
     * when there is no order (yet).
     */
    public static String closeDoor(String sim, boolean settled) {
        synchronized (Store.class) {
            JSONObject door = door(sim, "open");
            door.put("state", "closed");
            door.put("since", System.currentTimeMillis());
            return settled ? DoorApi.settle(Store.find("cabinets", "deviceId", sim), door) : null;
        }
    }

    /** The checkout of a door closed unsettled is done: the order is made. */
    public static String settle(String sim) {
        synchronized (Store.class) {
            JSONObject door = door(sim, "closed");
            if (door.getBooleanValue("settled")) {
                throw new IllegalStateException("cabinet " + sim + " is settled already");
            }
            return DoorApi.settle(Store.find("cabinets", "deviceId", sim), door);
        }
    }

    /** The unlocked door is never opened: the cabinet locks itself (getScanRes then says overtime). */
    public static void autoLock(String sim) {
        synchronized (Store.class) {
            door(sim, "unlocked").put("state", "locked");
        }
    }

    /** The whole visit: open the door, take the goods (skuid to count), close it; the order number or null. */
    public static String customerTakes(String sim, Map<String, Integer> goods) {
        synchronized (Store.class) {
            openDoor(sim);
            for (Map.Entry<String, Integer> g : goods.entrySet()) {
                take(sim, g.getKey(), g.getValue());
            }
            return closeDoor(sim, true);
        }
    }

    /** The door's state: "" (idle), "unlocked", "open", "closed" or "locked". */
    public static String doorState(String sim) {
        synchronized (Store.class) {
            JSONObject door = cabinet(sim).getJSONObject("door");
            return door == null ? "" : door.getString("state");
        }
    }

    private static JSONObject cabinet(String sim) {
        JSONObject cabinet = Store.find("cabinets", "deviceId", sim);
        if (cabinet == null) {
            throw new IllegalStateException("no cabinet " + sim);
        }
        return cabinet;
    }

    private static JSONObject door(String sim, String state) {
        JSONObject door = cabinet(sim).getJSONObject("door");
        if (door == null || !door.getString("state").equals(state)) {
            throw new IllegalStateException("cabinet " + sim + " door is " + (door == null ? "idle" : door.getString("state")) + ", not " + state);
        }
        return door;
    }
}
