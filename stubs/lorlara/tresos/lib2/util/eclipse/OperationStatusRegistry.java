/*
 * Stand-in for the host tool's API (not the host's code): the severity registered for each
 * status code of a status type.
 */
package lorlara.tresos.lib2.util.eclipse;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OperationStatusRegistry {

    private static final Map<Class<?>, Map<String, Integer>> SEVERITIES = new ConcurrentHashMap<>();

    private OperationStatusRegistry() {
    }

    /** Registers the code's severity and returns the code. */
    public static String register(Class<?> statusClass, String name, String code, int severity) {
        SEVERITIES.computeIfAbsent(statusClass, c -> new ConcurrentHashMap<>()).put(code, severity);
        return code;
    }

    public static int getSeverity(Class<?> statusClass, String code) {
        return SEVERITIES.get(statusClass).get(code);
    }
}
