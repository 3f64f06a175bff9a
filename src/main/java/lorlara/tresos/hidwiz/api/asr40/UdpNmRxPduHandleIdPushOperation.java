/*
 * Configures the inherited NM RX PDU handle-id operation for UdpNm through one fixed NmRxPduInfo
 * of module name, channel path, RX PDU path and id parameter.
 */
package lorlara.tresos.hidwiz.api.asr40;

public class UdpNmRxPduHandleIdPushOperation extends AbstractNmRxPduHandleIdPushOperation {

	private static final NmRxPduInfo UDP_NM_RX_PDU_INFO = new NmRxPduInfo(
			"UdpNm",
			"UdpNmGlobalConfig/*/UdpNmChannelConfig/*",
			"UdpNmRxPdu/*",
			"UdpNmRxPduId");

	@Override
	protected NmRxPduInfo getNmRxPduInfo() {
		return UDP_NM_RX_PDU_INFO;
	}
}
