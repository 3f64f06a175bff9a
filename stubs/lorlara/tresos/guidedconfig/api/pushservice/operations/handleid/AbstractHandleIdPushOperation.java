/*
 * Stand-in for the host tool's API (not the host's code): base of the handle id push operations.
 * The host (here the Runner) creates the operation, hands it its id and parameters with init,
 * and calls doInvoke with a HandleIdEvent.
 */
package lorlara.tresos.guidedconfig.api.pushservice.operations.handleid;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;

import java.util.Map;

public abstract class AbstractHandleIdPushOperation {

    private String id;
    private Map<String, String> parameters = Map.of();

    public void init(String id, Map<String, String> parameters) {
        this.id = id;
        this.parameters = parameters;
    }

    public String getId() {
        return id;
    }

    /** The parameter's value, or null where it is not given. */
    public String getParameterValue(String name) {
        return parameters.get(name);
    }

    protected ECUConfigContext getECUConfigContext(AbstractPushEvent event) {
        return ((HandleIdEvent) event).getECUConfigContext();
    }

    protected DCtxt getProjectContext(AbstractPushEvent event) {
        return getECUConfigContext(event).getProjectContext();
    }

    /** An XPath selecting the module configurations of that type; the variant is not used here. */
    protected String getSchemaPathForModuleType(ECUConfigContext ecc, String moduleType, String variant) {
        return "/*/*[@type='" + moduleType + "']";
    }

    protected void setInt(DCtxt ctxt, long value) {
        ctxt.var.setInt(value);
    }

    public void doInvoke(AbstractPushEvent event) {
    }
}
