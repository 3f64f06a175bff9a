/*
 * Applies the per-channel received-PDU numbering to CanNm, walking the channels of each global
 * config and their received PDUs.
 */
package lorlara.tresos.hidwiz.api.asr40;

public class CanNmRxPduHandleIdPushOperation extends AbstractNmRxPduHandleIdPushOperation
{
  private static final NmRxPduInfo CAN_NM_RX_PDU_INFO = new NmRxPduInfo("CanNm",
      "CanNmGlobalConfig/*/CanNmChannelConfig/*",
      "CanNmRxPdu/*",
      "CanNmRxPduId");

  @Override
  protected NmRxPduInfo getNmRxPduInfo()
  {
    return CAN_NM_RX_PDU_INFO;
  }
}
