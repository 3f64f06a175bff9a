/*
 * Assigns handle ids to received network-management PDUs per channel: all PDUs of one channel
 * share an id, and ids count up from zero across the channels that hold PDUs. Subclasses supply
 * the module type and the xpaths to walk.
 */
package lorlara.tresos.hidwiz.api.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;

public abstract class AbstractNmRxPduHandleIdPushOperation extends AbstractHidWizHandleIdPushOperation
{
  protected static class NmRxPduInfo
  {
    public final String moduleType;
    public final String channelPath;
    public final String channelToPduPath;
    public final String handleIdParameter;

    protected NmRxPduInfo(String moduleType, String channelPath, String channelToPduPath, String handleIdParameter)
    {
      this.moduleType = moduleType;
      this.channelPath = channelPath;
      this.channelToPduPath = channelToPduPath;
      this.handleIdParameter = handleIdParameter;
    }
  }

  @Override
  public void doExecute(HandleIdEvent event)
  {
    NmRxPduInfo nmRxPduInfo = getNmRxPduInfo();
    String schemaPath = getSchemaPathForModuleType(getECUConfigContext(event), nmRxPduInfo.moduleType, "");
    DCtxt nmConfig = HandleIdHelper.getFirstModuleConfigOfSchemaPath(getProjectContext(event), schemaPath);
    // Without a configuration of that module type, no ids are written.
    if (nmConfig == null)
    {
      return;
    }
    long handleId = 0;
    for (DCtxt nmChannel : nmConfig.xpath.getAll(nmRxPduInfo.channelPath))
    {
      boolean nmChannelContainsRxPdus = false;
      for (DCtxt rxNmPdu : nmChannel.xpath.getAll(nmRxPduInfo.channelToPduPath))
      {
        nmChannelContainsRxPdus = true;
        setInt(rxNmPdu.get(nmRxPduInfo.handleIdParameter), handleId);
      }
      // Channels without PDUs use up no id: with channels A (two PDUs), B (none) and C (one), both
      // PDUs of A get 0, B is skipped, and the PDU of C gets 1.
      if (nmChannelContainsRxPdus)
      {
        handleId++;
      }
    }
  }

  /**
   * Called at the start of each execution to choose the module type and the paths to walk.
   */
  protected abstract NmRxPduInfo getNmRxPduInfo();
}
