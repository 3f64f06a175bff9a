/*
 * Stand-in for the host tool's API (not the host's code): what the project says of one module
 * configuration (its id, type and release).
 */
package lorlara.tresos.launcher2.api.module;

public class ModuleDescription {

    private final String id;
    private final String type;
    private final ModuleVersion relVersion;

    public ModuleDescription(String id, String type, ModuleVersion relVersion) {
        this.id = id;
        this.type = type;
        this.relVersion = relVersion;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public ModuleVersion getRelVersion() {
        return relVersion;
    }
}
