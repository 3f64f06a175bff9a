/*
 * Assigns handle ids to CanTp N-PDUs in the first CanTp configuration found, handing the writing
 * to a writer built from that configuration and the module's release version. Received data and
 * flow-control PDUs are handled in one call, then transmitted ones in a second.
 */
package lorlara.tresos.hidwiz.api.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.context.ECUConfigContext;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.CanTpNPduHandleIdWriter;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;
import lorlara.tresos.launcher2.api.module.ModuleVersion;

/**
 * This class is used to assign handleIds to CanTp
 */
public class CanTpNPduHandleIdPushOperation extends AbstractHidWizHandleIdPushOperation
{
  /** CANTP Module Type */
  private static final String CANTP_MODULE_TYPE = "CanTp";
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void doExecute(HandleIdEvent event)
  {
    ECUConfigContext ecc = getECUConfigContext(event);
    
    ModuleVersion relVer = getASRReleaseVersion(ecc, CANTP_MODULE_TYPE);
    String schemaPath = getSchemaPathForModuleType(ecc, CANTP_MODULE_TYPE, "");
    DCtxt canTpConfig = HandleIdHelper.getFirstModuleConfigOfSchemaPath(getProjectContext(event), schemaPath);
    // Both the configuration and the release version must be found; if either is missing, nothing
    // is assigned.
    if (canTpConfig == null || relVer == null)
    {
      return;
    }

    // One writer serves both passes, so any state it keeps carries over from the receive call to
    // the transmit call.
    CanTpNPduHandleIdWriter rxTxHandleIdWriter = new CanTpNPduHandleIdWriter(canTpConfig, relVer);
    rxTxHandleIdWriter.assignHandleIds(
        CanTpNPduHandleIdWriter.NPDU_RX_DATA,
        CanTpNPduHandleIdWriter.NPDU_RX_FLOWCONTROL);
    rxTxHandleIdWriter.assignHandleIds(
        CanTpNPduHandleIdWriter.NPDU_TX_DATA,
        CanTpNPduHandleIdWriter.NPDU_TX_FLOWCONTROL);
  }
}
