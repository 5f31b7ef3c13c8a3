/*
 * Static registry that maps device model names to a type string. The static block seeds the known
 * models. register adds an unknown name with the bulb type and never overwrites an existing entry.
 * lookup returns the mapped type, or null for a name that was neither seeded nor registered.
 */
package com.AltaRel.bt.model.device;

import java.util.HashMap;
import java.util.Map;

public class DeviceTypes {
    private final static Map<String, String> TYPES = new HashMap<>();

    static {
       TYPES.put("Smart-Bulb2", "rgb.color.bulb");
       TYPES.put("Smart-Lamp2", "device.desk.lamp");
       TYPES.put("Smart-Bulb3", "rgb.color.bulb");
       TYPES.put("Smart-Box", "rgb.color.bulb");
       TYPES.put("Smart-Box2", "rgb.color.bulb");
       TYPES.put("Smart-Box3", "rgb.color.bulb");
       TYPES.put("Smart-Box4", "rgb.color.bulb");
       TYPES.put("Smart-Ceiling", "rgb.color.bulb");
       TYPES.put("Smart-Fan", "rgb.color.bulb");
       TYPES.put("Smart-Bulb6", "rgb.color.bulb");
    }

    public static void register(String name) {
        if (!TYPES.containsKey(name)) {
            TYPES.put(name, "rgb.color.bulb");
        }
    }

    public static boolean contains(String name) {
        return TYPES.containsKey(name);
    }

    public static String lookup(String name) {
        if (contains(name))
            return TYPES.get(name);
        else
            return null;
    }
}
