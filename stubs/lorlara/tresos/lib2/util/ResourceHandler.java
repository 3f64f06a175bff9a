/*
 * Stand-in for the host tool's API (not the host's code): message bundles by registered name.
 */
package lorlara.tresos.lib2.util;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceHandler {

    private static final Map<String, ResourceBundle> BUNDLES = new ConcurrentHashMap<>();

    private ResourceHandler() {
    }

    public static void registerResourceBundle(String name, String baseName, ClassLoader classLoader) {
        BUNDLES.put(name, ResourceBundle.getBundle(baseName, Locale.ROOT, classLoader));
    }

    public static ResourceBundle getResourceBundle(String name) {
        return BUNDLES.get(name);
    }
}
