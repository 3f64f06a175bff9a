/*
 * Stand-in for the host tool's API (not the host's code): a release version such as 4.2.2,
 * compared part by part as numbers (a missing part counts as 0).
 */
package lorlara.tresos.launcher2.api.module;

import java.util.Arrays;

public class ModuleVersion implements Comparable<ModuleVersion> {

    private final long[] parts;

    public ModuleVersion(String version) {
        parts = Arrays.stream(version.split("\\.")).filter(p -> !p.isEmpty()).mapToLong(Long::parseLong).toArray();
    }

    @Override
    public int compareTo(ModuleVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int cmp = Long.compare(i < parts.length ? parts[i] : 0, i < other.parts.length ? other.parts[i] : 0);
            if (cmp != 0) {
                return cmp;
            }
        }
        return 0;
    }
}
