/*
 * Tests the CanTp and FrArTp N-PDU push operations. Within each direction, N-PDUs that reference
 * the same EcuC PDU share one id, and Rx and Tx are counted separately. The CANTP template takes a
 * release and an optional wrapper element around the channels. The CanTp tests run the full
 * operation, the Rx-only one, and a pre-4.6.0 layout with a disabled N-PDU. The FrArTp test builds
 * its PDUs from a direction and an EcuC PDU.
 */
package lorlara.tresos.hidwiz;

import lorlara.tresos.hidwiz.api.asr40.CanTpNPduHandleIdPushOperation;
import lorlara.tresos.hidwiz.api.asr40.CanTpRxNPduHandleIdPushOperation;
import lorlara.tresos.hidwiz.api.asr40.FrArTpNPduHandleIdPushOperation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The CanTp and FrArTp N-PDU operations. */
class TpNPduHandleIdPushOperationTest {

    /** Release %s, with %s and %s around the channels. */
    private static final String CANTP = """
        <CanTp id='CanTp' type='CanTp' release='%s'><CanTpConfig>%s<CanTpChannel><Ch>
          <CanTpRxNSdu>
            <N1><CanTpRxNPdu><CanTpRxNPduRef>/EcuC/P/A</CanTpRxNPduRef><CanTpRxNPduId>9</CanTpRxNPduId></CanTpRxNPdu>
              <CanTpTxFcNPdu><CanTpTxFcNPduRef>/EcuC/P/C</CanTpTxFcNPduRef><CanTpTxFcNPduConfirmationPduId>9</CanTpTxFcNPduConfirmationPduId></CanTpTxFcNPdu></N1>
            <N2><CanTpRxNPdu><CanTpRxNPduRef>/EcuC/P/B</CanTpRxNPduRef><CanTpRxNPduId>9</CanTpRxNPduId></CanTpRxNPdu></N2>
            <N3><CanTpRxNPdu enabled='false'><CanTpRxNPduRef>/EcuC/P/E</CanTpRxNPduRef><CanTpRxNPduId>9</CanTpRxNPduId></CanTpRxNPdu></N3>
          </CanTpRxNSdu>
          <CanTpTxNSdu>
            <T1><CanTpTxNPdu><CanTpTxNPduRef>/EcuC/P/D</CanTpTxNPduRef><CanTpTxNPduConfirmationPduId>9</CanTpTxNPduConfirmationPduId></CanTpTxNPdu>
              <CanTpRxFcNPdu><CanTpRxFcNPduRef>/EcuC/P/A</CanTpRxFcNPduRef><CanTpRxFcNPduId>9</CanTpRxFcNPduId></CanTpRxFcNPdu></T1>
          </CanTpTxNSdu>
        </Ch></CanTpChannel>%s</CanTpConfig></CanTp>""";

    /**
     * Release 4.6.0 with empty wrapper strings, so the channels sit directly under CanTpConfig.
     */
    private static final String CANTP_R2011 = CANTP.formatted("4.6.0", "", "");

    /**
     * N1 and T1's flow-control Rx N-PDU both reference A, so both get 0. N2 references B and gets
     * 1. All three start at 9 in the template, so a 9 left behind means the id was not written.
     */
    private static void assertRxIds(Host host) {
        assertEquals("0", host.at("//N1//CanTpRxNPduId"));
        assertEquals("1", host.at("//N2//CanTpRxNPduId"));
        assertEquals("0", host.at("//T1//CanTpRxFcNPduId"));
    }

    @Test
    void canTpNPdusSharingAnEcuCPduShareAnIdRxAndTxApart() throws Exception {
        // The Tx side is numbered apart from Rx: T1's Tx N-PDU (D) gets 0 and N1's flow-control Tx
        // N-PDU (C) gets 1.
        Host host = Host.run(CANTP_R2011, new CanTpNPduHandleIdPushOperation());
        assertRxIds(host);
        assertEquals("0", host.at("//T1//CanTpTxNPduConfirmationPduId"));
        assertEquals("1", host.at("//N1//CanTpTxFcNPduConfirmationPduId"));
    }

    @Test
    void canTpRxOnlyLeavesTxAlone() throws Exception {
        // The Rx-only operation must leave both Tx confirmation ids at their template value 9.
        Host host = Host.run(CANTP_R2011, new CanTpRxNPduHandleIdPushOperation());
        assertRxIds(host);
        assertEquals("9", host.at("//T1//CanTpTxNPduConfirmationPduId"));
        assertEquals("9", host.at("//N1//CanTpTxFcNPduConfirmationPduId"));
    }

    @Test
    void canTpReleaseBelow460TakesTheExtraLevelAndADisabledNPduKeepsItsValue() throws Exception {
        // Release 4.2.2 wraps the channels in Cfg. N3's Rx N-PDU is disabled, so it keeps 9 while
        // the other Rx ids come out as in 4.6.0.
        Host host = Host.run(CANTP.formatted("4.2.2", "<Cfg>", "</Cfg>"), new CanTpRxNPduHandleIdPushOperation());
        assertRxIds(host);
        assertEquals("9", host.at("//N3//CanTpRxNPduId"));
    }

    @Test
    void frArTpRxAndTxCountedApartOneIdPerEcuCPdu() throws Exception {
        // %1$s repeats the first argument in the closing tag. The second argument selects
        // FRARTP_RX or FRARTP_TX, and the third names the EcuC PDU.
        String pdu = "<%s><FrArTpPduDirection>FRARTP_%s</FrArTpPduDirection><FrArTpPduRef>/EcuC/P/%s</FrArTpPduRef><FrArTpPduId/></%1$s>";
        Host host = Host.run("<FrArTp id='FrArTp' type='FrArTp' release='4.2.2'><FrArTpMultipleConfig><FrArTpChannel><Ch><FrArTpPdu>"
                + pdu.formatted("R1", "RX", "A") + pdu.formatted("T1", "TX", "C") + pdu.formatted("R2", "RX", "A")
                + pdu.formatted("R3", "RX", "B") + "</FrArTpPdu></Ch></FrArTpChannel></FrArTpMultipleConfig></FrArTp>",
                new FrArTpNPduHandleIdPushOperation());
        // R1 and R2 both reference A and share 0, and R3 (B) gets 1. T1 is the only TX PDU and
        // starts its own count at 0.
        assertEquals("0", host.at("//R1/FrArTpPduId"));
        assertEquals("0", host.at("//R2/FrArTpPduId"));
        assertEquals("1", host.at("//R3/FrArTpPduId"));
        assertEquals("0", host.at("//T1/FrArTpPduId"));
    }
}
