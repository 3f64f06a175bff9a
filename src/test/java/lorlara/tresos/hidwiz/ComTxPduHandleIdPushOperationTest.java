/*
 * Tests the Com Tx PDU push operation, which numbers Com I-PDUs by the CAN id their route finally
 * reaches. The project chains Com to PduR routes, then through IpduM containers or multiplexers or
 * SecOC, to CanIf Tx PDUs. The second test runs the same chain in release 4.2.2 with the extra
 * nesting levels, and expects the same order.
 */
package lorlara.tresos.hidwiz;

import lorlara.tresos.hidwiz.api.asr40.ComTxPduHandleIdPushOperation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ComTxPduHandleIdPushOperationTest {

    /**
     * %1$d fills the element name, the closing tag and the referenced PDU, so each call yields one
     * SEND I-PDU with an empty handle id.
     */
    private static final String COM_PDU = "<I%1$d><ComIPduDirection>SEND</ComIPduDirection><ComPduIdRef>/E/I%1$d</ComPduIdRef><ComIPduHandleId/></I%1$d>";
    /**
     * Routes PDU In to Pn. R2011 adds no route for 4, which makes I4 the PDU routed nowhere.
     */
    private static final String ROUTE = "<R%1$d><PduRSrcPdu><PduRSrcPduRef>/E/I%1$d</PduRSrcPduRef></PduRSrcPdu>"
            + "<PduRDestPdu><D><PduRDestPduRef>/E/P%1$d</PduRDestPduRef></D></PduRDestPdu></R%1$d>";

    /**
     * Release 4.6.0. I1 reaches CanIf directly (CAN id 768), I2 through an IpduM container (256),
     * I3 through SecOC (extended 80), I5 through an IpduM multiplexer (512); PduR routes I4 nowhere.
     */
    private static final String R2011 = "<Com id='Com' type='Com' release='4.6.0'><ComConfig><ComIPdu>"
            + COM_PDU.formatted(1) + COM_PDU.formatted(2) + COM_PDU.formatted(3) + COM_PDU.formatted(4) + COM_PDU.formatted(5)
            + "</ComIPdu></ComConfig></Com><PduR id='PduR' type='PduR' release='4.6.0'><PduRRoutingTables><PduRRoutingTables>"
            + "<PduRRoutingTable><PduRRoutingTable><PduRRoutingPath>"
            + ROUTE.formatted(1) + ROUTE.formatted(2) + ROUTE.formatted(3) + ROUTE.formatted(5)
            + "</PduRRoutingPath></PduRRoutingTable></PduRRoutingTable></PduRRoutingTables></PduRRoutingTables></PduR>" + """
            <IpduM id='IpduM' type='IpduM' release='4.6.0'><IpduMConfig>
              <IpduMContainedTxPdu><C><IpduMContainedTxPduRef>/E/P2</IpduMContainedTxPduRef>
                <IpduMContainedTxInContainerPduRef>/IpduM/IpduMConfig/IpduMContainerTxPdu/K</IpduMContainedTxInContainerPduRef></C></IpduMContainedTxPdu>
              <IpduMContainerTxPdu><K><IpduMContainerTxPduRef>/E/K</IpduMContainerTxPduRef></K></IpduMContainerTxPdu>
              <IpduMTxPathway><W><IpduMTxRequest><IpduMOutgoingPduRef>/E/M</IpduMOutgoingPduRef>
                <IpduMTxStaticPart><IpduMTxStaticPduRef>/E/P5</IpduMTxStaticPduRef></IpduMTxStaticPart></IpduMTxRequest></W></IpduMTxPathway>
            </IpduMConfig></IpduM>
            <SecOC id='SecOC' type='SecOC' release='4.6.0'><SecOCTxPduProcessing><S>
              <SecOCTxAuthenticPduLayer><SecOCTxAuthenticLayerPduRef>/E/P3</SecOCTxAuthenticLayerPduRef></SecOCTxAuthenticPduLayer>
              <SecOCTxSecuredPduLayer def='SecOCTxSecuredPdu'><SecOCTxSecuredLayerPduRef>/E/S</SecOCTxSecuredLayerPduRef></SecOCTxSecuredPduLayer>
            </S></SecOCTxPduProcessing></SecOC>
            <CanIf id='CanIf' type='CanIf' release='4.6.0'><CanIfInitCfg><CanIfTxPduCfg>
              <X1><CanIfTxPduRef>/E/P1</CanIfTxPduRef><CanIfTxPduCanId>768</CanIfTxPduCanId></X1>
              <X2><CanIfTxPduRef>/E/K</CanIfTxPduRef><CanIfTxPduCanId>256</CanIfTxPduCanId></X2>
              <X3><CanIfTxPduRef>/E/S</CanIfTxPduRef><CanIfTxPduCanId>80</CanIfTxPduCanId><CanIfTxPduCanIdType>EXTENDED_CAN</CanIfTxPduCanIdType></X3>
              <X5><CanIfTxPduRef>/E/M</CanIfTxPduRef><CanIfTxPduCanId>512</CanIfTxPduCanId></X5>
            </CanIfTxPduCfg></CanIfInitCfg></CanIf>""";

    /**
     * I2 is contained in K, which CanIf sends as 256, so it gets 0. I5 is the static part of
     * pathway W, sent as M at 512, so it gets 1. I1 goes directly at 768 and gets 2. I3 is secured
     * as S at 80, but that id is extended and so follows all standard ids at 3. I4 has no route
     * and comes last at 4.
     */
    private static void assertOrderedByCanId(Host host) {
        assertEquals("0", host.at("//I2/ComIPduHandleId"));
        assertEquals("1", host.at("//I5/ComIPduHandleId"));
        assertEquals("2", host.at("//I1/ComIPduHandleId"));
        assertEquals("3", host.at("//I3/ComIPduHandleId"), "extended CAN ids sort after standard ones");
        assertEquals("4", host.at("//I4/ComIPduHandleId"), "a PDU routed nowhere comes last");
    }

    @Test
    void comTxPdusAreOrderedByTheCanIdTheyReach() throws Exception {
        assertOrderedByCanId(Host.run(R2011, new ComTxPduHandleIdPushOperation()));
    }

    /**
     * Lowers every release to 4.2.2 and doubles the ComConfig, IpduMConfig and CanIfInitCfg
     * wrappers. The absolute container reference must also gain the extra IpduMConfig level, or it
     * would no longer resolve.
     */
    @Test
    void aReleaseBelow460TakesTheNestedPaths() throws Exception {
        String nested = R2011.replace("4.6.0", "4.2.2");
        for (String tag : new String[] { "ComConfig", "IpduMConfig", "CanIfInitCfg" }) {
            nested = nested.replace("<" + tag + ">", "<" + tag + "><" + tag + ">").replace("</" + tag + ">", "</" + tag + "></" + tag + ">");
        }
        assertOrderedByCanId(Host.run(nested.replace("/IpduM/IpduMConfig/", "/IpduM/IpduMConfig/IpduMConfig/"),
                new ComTxPduHandleIdPushOperation()));
    }
}
