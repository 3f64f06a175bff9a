/*
 * Writes FrArTpPduId values of the first FrArTp module configuration, once for receive PDUs and
 * once for transmit PDUs. For each direction, PDUs are grouped by the EcuC PDU they reference, in
 * first-seen order, and each group gets one shared id counting from zero.
 */
package lorlara.tresos.hidwiz.api.asr40;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.guidedconfig.api.pushservice.operations.handleid.HandleIdEvent;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.HandleIdHelper;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FrArTpNPduHandleIdPushOperation extends AbstractHidWizHandleIdPushOperation {
	
	private static final String FR_AR_TP = "FrArTp";
	
	private static final String FR_AR_TP_PDU = "FrArTpPdu";
	private static final String FR_AR_TP_PDU_REF = "FrArTpPduRef";
	private static final String FR_AR_TP_PDU_ID = "FrArTpPduId";
		
	private static final String X_PATH_QUERY_BASE = "FrArTpMultipleConfig/FrArTpChannel/*/FrArTpPdu/*";
	/**
	 * Direction filters; receive and transmit ids are numbered independently, both starting at
	 * zero.
	 */
	private static final String X_PATH_QUERY_RX = X_PATH_QUERY_BASE + "[FrArTpPduDirection='FRARTP_RX']";
	private static final String X_PATH_QUERY_TX = X_PATH_QUERY_BASE + "[FrArTpPduDirection='FRARTP_TX']";

	@Override
	protected void doExecute(HandleIdEvent event) {
		final String schemaPath = getSchemaPathForModuleType(getECUConfigContext(event), FR_AR_TP, "");
		DCtxt frArTpConfig = HandleIdHelper.getFirstModuleConfigOfSchemaPath(getProjectContext(event), schemaPath);
		if (frArTpConfig != null) {
			Map<String, List<DCtxt>> handleIdMapRx = collectHandleIdEcuCPdu(frArTpConfig, X_PATH_QUERY_RX);
			setHandleIds(handleIdMapRx);
			
			Map<String, List<DCtxt>> handleIdMapTx = collectHandleIdEcuCPdu(frArTpConfig, X_PATH_QUERY_TX);
			setHandleIds(handleIdMapTx);
		}
	}
	
	/**
	 * Keys are EcuC PDU reference values; a PDU without an id parameter or without a valid
	 * reference is left out and keeps its current id.
	 */
	private static Map<String, List<DCtxt>> collectHandleIdEcuCPdu(DCtxt frArTpConfig, String xPathQuery) {
		Map<String, List<DCtxt>> output = new LinkedHashMap<>();
		List<DCtxt> frArTpPdus = frArTpConfig.xpath.getAll(xPathQuery);
		for (DCtxt frArTpPdu : frArTpPdus) {
			DCtxt handleIdDCtxt = frArTpPdu.xpath.get(FR_AR_TP_PDU_ID);
			DCtxt ecuCPDURef    = frArTpPdu.xpath.get(FR_AR_TP_PDU_REF);
			if (handleIdDCtxt != null && ecuCPDURef.ref.isValid()) {
				String referenceToEcuCPdu = ecuCPDURef.ref.getValue();
				List<DCtxt> list = null;
				
				// Insertion order of the map fixes the id order in setHandleIds.
				if (!output.containsKey(referenceToEcuCPdu)) {
					list = new LinkedList<>();
					output.put(referenceToEcuCPdu, list);
				}
				else {
					list = output.get(referenceToEcuCPdu);
				}
				
				list.add(handleIdDCtxt);
			}
		}
		
		return output;
	}
	
	/**
	 * Example: references A, B, A in that order give both A PDUs id 0 and the B PDU id 1.
	 */
	private void setHandleIds(Map<String, List<DCtxt>> handleIdMap) {
		long handleIdCounter = 0;
		for (String key : handleIdMap.keySet()) {
			for (DCtxt handleIdDCtxt : handleIdMap.get(key)) {
				setInt(handleIdDCtxt, handleIdCounter);
			}
			// The counter moves per reference group, not per PDU.
			handleIdCounter += 1;
		}
	}
}
