package lorlara.tresos.hidwiz.internal;

import lorlara.tresos.datamodel2.api.model.DCtxt;
import lorlara.tresos.launcher2.api.module.ModuleVersion;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class is used to calculate and assign the CanTp NPdu HandleIds. All
 * NPdus with the same EcuC Pdu reference get the same HandleId.
 */
public class CanTpNPduHandleIdWriter {

    /**
     * Release 4.6.0 changes the channel path: releases below it have an extra level under
     * CanTpConfig.
     */
    private static final ModuleVersion ASR_RELEASE_VERSION_R2011 = new ModuleVersion("4.6.0");

    public static class CanTpNPduInfo {
        public final String containerName;
        public final String ecuCReferenceName;
        public final String handleIdName;
        public CanTpNPduInfo(String containerName, String ecuCReferenceName,
                String handleIdName) {
            super();
            this.containerName = containerName;
            this.ecuCReferenceName = ecuCReferenceName;
            this.handleIdName = handleIdName;
        }
    }

    public static final CanTpNPduInfo NPDU_RX_DATA = new CanTpNPduInfo(
            "CanTpRxNPdu", "CanTpRxNPduRef", "CanTpRxNPduId");
    public static final CanTpNPduInfo NPDU_RX_FLOWCONTROL = new CanTpNPduInfo(
            "CanTpRxFcNPdu", "CanTpRxFcNPduRef", "CanTpRxFcNPduId");
    public static final CanTpNPduInfo NPDU_TX_DATA = new CanTpNPduInfo(
            "CanTpTxNPdu", "CanTpTxNPduRef", "CanTpTxNPduConfirmationPduId");
    public static final CanTpNPduInfo NPDU_TX_FLOWCONTROL = new CanTpNPduInfo(
            "CanTpTxFcNPdu", "CanTpTxFcNPduRef", "CanTpTxFcNPduConfirmationPduId");

    private final List<DCtxt> nSdus;

    public CanTpNPduHandleIdWriter(
            DCtxt canTpConfig, ModuleVersion relVer) {
        // compareTo greater than zero means relVer is older than 4.6.0, so the path with the extra
        // wildcard is used.
        String canTpChannelXPath = ASR_RELEASE_VERSION_R2011.compareTo(relVer) > 0
                ? "CanTpConfig/*/CanTpChannel/*/"
                : "CanTpConfig/CanTpChannel/*/";
        // Rx NSdus come first, then Tx NSdus; this order fixes which EcuC PDU is met first and so
        // gets the lower id.
        nSdus = new ArrayList<>(canTpConfig.xpath.getAll(
                canTpChannelXPath + "CanTpRxNSdu/*"));
        nSdus.addAll(canTpConfig.xpath.getAll(
                canTpChannelXPath + "CanTpTxNSdu/*"));
    }

    /**
     * This method iterates over the NSdus and collects the data NPdus and
     * flowcontrol NPdus. For each NPdu also the HandleId DCtxt value is read
     * out. The PDUs are grouped by EcuCPdu reference value and then assigned
     * starting with ID 0 (incrementing with 1 for each EcuCPdu reference value).
     */
    public void assignHandleIds(CanTpNPduInfo canTpDataNPduInfo,
            CanTpNPduInfo canTpFcNPduInfo) {
        // Insertion order keeps ids stable for the same input; NPdus referencing the same EcuC PDU
        // share one list and so one id.
        Map<DCtxt, List<DCtxt>> ecuCPduToHandleIdDCtxtMap = new LinkedHashMap<>();
        collectHandleIdCtrs(canTpDataNPduInfo, ecuCPduToHandleIdDCtxtMap);
        // Data NPdus are collected before flow control NPdus, so the first EcuC PDU seen among
        // data NPdus gets the lowest id.
        collectHandleIdCtrs(canTpFcNPduInfo, ecuCPduToHandleIdDCtxtMap);
        assignHandleIds(ecuCPduToHandleIdDCtxtMap);
    }

    private void collectHandleIdCtrs(CanTpNPduInfo nPduInfo,
            Map<DCtxt, List<DCtxt>> ecuCPduToHandleIdDCtxtMap) {
        for (DCtxt nSdu : nSdus) {
            DCtxt pdu = nSdu.xpath.get(nPduInfo.containerName);

            // only collect enabled PDUs with a valid EcuC reference
            if (pdu != null && pdu.ctr.isEnabled()
                    && pdu.ref.isValidRef(nPduInfo.ecuCReferenceName)) {
                DCtxt handleIdDCtxt = pdu.xpath.get(nPduInfo.handleIdName);
                DCtxt ecuCPdu = pdu.ref.getRef(nPduInfo.ecuCReferenceName);
                // NPdus without a resolved reference or without a handle id parameter are skipped
                // and keep their value.
                if (ecuCPdu != null && handleIdDCtxt != null) {
                    if (ecuCPduToHandleIdDCtxtMap.get(ecuCPdu) == null) {
                        ecuCPduToHandleIdDCtxtMap.put(ecuCPdu, new LinkedList<>());
                    }

                    ecuCPduToHandleIdDCtxtMap.get(ecuCPdu).add(handleIdDCtxt);
                }
            }

        }
    }

    private void assignHandleIds(Map<DCtxt, List<DCtxt>> handleIdMap) {
        // Ids are dense from 0: with three distinct EcuC PDUs of which the first has two NPdus,
        // those two get 0 and the others get 1 and 2.
        long handleIdCounter = 0;

        for (DCtxt key : handleIdMap.keySet()) {
            for (DCtxt handleIdDCtxt : handleIdMap.get(key)) {
                handleIdDCtxt.var.setInt(handleIdCounter);
            }

            handleIdCounter++;
        }
    }

}
