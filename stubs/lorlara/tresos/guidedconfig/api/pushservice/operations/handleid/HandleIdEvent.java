/*
 * Stand-in for the host tool's API (not the host's code): the event handed to a handle id push
 * operation; it carries the loaded project.
 */
package lorlara.tresos.guidedconfig.api.pushservice.operations.handleid;

import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.AbstractPushEvent;

public class HandleIdEvent extends AbstractPushEvent {

    private final ECUConfigContext ecuConfigContext;

    public HandleIdEvent(ECUConfigContext ecuConfigContext) {
        this.ecuConfigContext = ecuConfigContext;
    }

    public ECUConfigContext getECUConfigContext() {
        return ecuConfigContext;
    }
}
