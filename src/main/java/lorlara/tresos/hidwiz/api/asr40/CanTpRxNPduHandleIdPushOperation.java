package lorlara.tresos.hidwiz.api.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.CanTpNPduHandleIdWriter;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;

/**
 * This push operation assigns the handle IDs of the Rx N-PDUs to the module
 * configuration of the AUTOSAR module CanTp.
 * 
 */
public class CanTpRxNPduHandleIdPushOperation extends AbstractHidWizHandleIdPushOperation {

    @Override
    protected void doExecute(final HandleIdEvent event) {

        // get schemaPath of autosar module CanTp
        final String schemaPath = getSchemaPathForModuleType(getECUConfigContext(event),
                "CanTp", "");
        // Only the first module configuration found for the CanTp schema path receives handle IDs;
        // any further CanTp configurations in the project are left unchanged.
        final DCtxt moduleConfigCtxt = HandleIdHelper.getFirstModuleConfigOfSchemaPath(
                getProjectContext(event), schemaPath);
        // With no CanTp configuration in the project, the event is ignored and nothing is written.
        if (moduleConfigCtxt != null) {
            final CanTpNPduHandleIdWriter rxHandleIdWriter = new CanTpNPduHandleIdWriter(
                    moduleConfigCtxt, getASRReleaseVersion(getECUConfigContext(event), "CanTp"));
            // Both the Rx data N-PDUs and the Rx flow control N-PDUs are assigned in this single
            // call.
            rxHandleIdWriter.assignHandleIds(CanTpNPduHandleIdWriter.NPDU_RX_DATA,
                    CanTpNPduHandleIdWriter.NPDU_RX_FLOWCONTROL);
        }
    }
}
