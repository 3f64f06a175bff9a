/*
 * Tests the CAN hardware-object push operation, which writes CanObjectId under each hardware
 * object. The CAN template inserts C0's controller id while C1 stays at 0. The tests check the
 * numbering order, the rejection of controller ids outside 0 to n-1, the deeper configuration path
 * of older releases, and objects whose controller reference does not resolve.
 */
package lorlara.tresos.hidwiz;

import lorlara.tresos.hidwiz.api.CanHOHHandleIdPushOperation;
import org.junit.jupiter.api.Test;

import java.util.List;

import static lorlara.tresos.hidwiz.generated.operationstatus.HandleIdWizardExtOperationStatus.CODE_CAN_HOH_IDS_NO_CC_IDS;
import static org.junit.jupiter.api.Assertions.*;

class CanHOHHandleIdPushOperationTest {

    /** Controller C0 has the id %s, C1 the id 0. */
    private static final String CAN = """
        <Can id='Can' type='Can' release='4.2.2'><CanConfigSet>
          <CanController><C0><CanControllerId>%s</CanControllerId></C0><C1><CanControllerId>0</CanControllerId></C1></CanController>
          <CanHardwareObject>
            <T1><CanObjectType>TRANSMIT</CanObjectType><CanControllerRef>/Can/CanConfigSet/CanController/C1</CanControllerRef></T1>
            <R1><CanObjectType>RECEIVE</CanObjectType><CanControllerRef>/Can/CanConfigSet/CanController/C0</CanControllerRef></R1>
            <R2><CanObjectType>RECEIVE</CanObjectType><CanControllerRef>/Can/CanConfigSet/CanController/C1</CanControllerRef></R2>
            <T2><CanObjectType>TRANSMIT</CanObjectType><CanControllerRef>/Can/CanConfigSet/CanController/C0</CanControllerRef></T2>
          </CanHardwareObject>
        </CanConfigSet></Can>""";

    /**
     * With C0=1 and C1=0, receive objects come first, ordered by their controller's id: R2 (C1, id
     * 0) gets 0 and R1 (C0, id 1) gets 1. The transmit objects follow in the same order: T1 (C1)
     * gets 2 and T2 (C0) gets 3.
     */
    @Test
    void receiveObjectsFirstThenTheOthersInControllerIdOrder() throws Exception {
        Host host = Host.run(CAN.formatted("1"), new CanHOHHandleIdPushOperation());
        assertEquals("0", host.at("//R2/CanObjectId"));
        assertEquals("1", host.at("//R1/CanObjectId"));
        assertEquals("2", host.at("//T1/CanObjectId"));
        assertEquals("3", host.at("//T2/CanObjectId"));
    }

    /**
     * Ids 2 and 0 for two controllers are not 0 and 1. The single code is expected, and no
     * CanObjectId may appear anywhere.
     */
    @Test
    void controllerIdsNotZeroToNMinusOneAreReportedAndNothingWritten() throws Exception {
        Host host = Host.run(CAN.formatted("2"), new CanHOHHandleIdPushOperation());
        assertEquals(List.of(CODE_CAN_HOH_IDS_NO_CC_IDS), host.codes());
        assertNull(host.at("//CanObjectId"));
    }

    /**
     * In release 4.0.3 the controllers and objects sit one level deeper, under S. The reference
     * includes S, and H, which has no object type, still gets 0.
     */
    @Test
    void aReleaseBelow421TakesTheDeeperPath() throws Exception {
        Host host = Host.run("""
            <Can id='Can' type='Can' release='4.0.3'><CanConfigSet><S>
              <CanController><C><CanControllerId>0</CanControllerId></C></CanController>
              <CanHardwareObject><H><CanControllerRef>/Can/CanConfigSet/S/CanController/C</CanControllerRef></H></CanHardwareObject>
            </S></CanConfigSet></Can>""", new CanHOHHandleIdPushOperation());
        assertEquals("0", host.at("//H/CanObjectId"));
    }

    /**
     * N has no controller reference, and U points at a controller X that does not exist. Both stay
     * without an id, and H still gets 0, so unresolved objects do not use up a number.
     */
    @Test
    void objectsWithoutAResolvableControllerGetNoIdAndTheOthersStillDo() throws Exception {
        Host host = Host.run("""
            <Can id='Can' type='Can' release='4.2.2'><CanConfigSet>
              <CanController><C><CanControllerId>0</CanControllerId></C></CanController>
              <CanHardwareObject><N/><U><CanControllerRef>/Can/CanConfigSet/CanController/X</CanControllerRef></U>
                <H><CanControllerRef>/Can/CanConfigSet/CanController/C</CanControllerRef></H></CanHardwareObject>
            </CanConfigSet></Can>""", new CanHOHHandleIdPushOperation());
        assertEquals("0", host.at("//H/CanObjectId"));
        assertNull(host.at("//N/CanObjectId"));
        assertNull(host.at("//U/CanObjectId"));
    }
}
