/*
 * Tests the adjacent-layer push operation on small projects in which PduR owns handle ids and
 * neighbouring modules reference the same EcuC PDUs. Each project string holds module XML followed
 * by Function declarations. The project answers the operation's asc: XPath calls with these
 * declarations, so the expected ids follow from which references match. run appends extra
 * name=value parameters to the standard ones and runs the operation through Host. The tests then
 * read the written ids back with Host.at and the reported status codes with Host.codes.
 */
package lorlara.tresos.hidwiz;

import lorlara.tresos.hidwiz.api.AdjacentLayerHandleIdPushOperation;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static lorlara.tresos.hidwiz.generated.operationstatus.HandleIdWizardExtOperationStatus.*;
import static org.junit.jupiter.api.Assertions.*;

class AdjacentLayerHandleIdPushOperationTest {

    /**
     * Builds a Function declaration. The project answers an asc: XPath call with its text when the
     * call's name and comma-joined arguments equal name and args exactly. A call with no matching
     * declaration yields an empty string.
     */
    private static String fn(String name, String args, String result) {
        return "<Function name='" + name + "' args='" + args + "'>" + result + "</Function>";
    }

    /**
     * The five parameters every test passes. The missing-parameter test copies only the first
     * four, which drops moduleId.
     */
    private static final String[] PARAMS = { "bswModulesPath=/*/PduR/Mods", "bswModuleCalcHandleIdSwitch=Calc",
            "xPathIsUpperLayer=Upper", "xPathIsLowerLayer=Lower", "moduleId=PduR" };

    /** PduR (own) below Com, above CanIf and LinIf (whose calc switch is %s), If ids only. */
    private static final String STANDARD = """
        <PduR id='PduR' type='PduR' release='4.2.2'>
          <Mods><CanIf><Lower>true</Lower></CanIf><Com><Upper>true</Upper></Com><LinIf><Lower>true</Lower><Calc>%s</Calc></LinIf></Mods>
          <Rx><R1><Ref>/EcuC/P/A</Ref><Id/></R1><R2><Ref>/EcuC/P/A</Ref><Id/></R2><R3><Ref>/EcuC/P/B</Ref><Id/></R3><R4><Ref>/EcuC/P/D</Ref><Id/></R4></Rx>
          <Tx><T1><Ref>/EcuC/P/C</Ref><Id/></T1></Tx>
          <Up><U1><Ref>/EcuC/P/E</Ref><Id>3</Id></U1></Up>
        </PduR>
        <CanIf id='CanIf' type='CanIf' release='4.2.2'><Rx><X><Ref>/EcuC/P/A</Ref></X><Y><Ref>/EcuC/P/B</Ref></Y></Rx><Tx><Z><Ref>/EcuC/P/C</Ref></Z></Tx></CanIf>
        <LinIf id='LinIf' type='LinIf' release='4.2.2'><Rx><X><Ref>/EcuC/P/D</Ref></X><Y><Ref>/EcuC/P/A</Ref></Y></Rx></LinIf>
        <Com id='Com' type='Com' release='4.2.2'><Rx><X><Ref>/EcuC/P/E</Ref><Id>0</Id></X></Rx></Com>
        """
            + fn("getXPathPduRef", "ForLowerLayer,PduR,If,Rx,1", "/*/PduR/Rx/*/Ref")
            + fn("getXPathPduId", "ForLowerLayer,PduR,If,Rx", "../Id")
            + fn("getXPathPduRef", "ForUpperLayer,CanIf,If,Rx,1", "/*/CanIf/Rx/*/Ref")
            + fn("getXPathPduRef", "ForUpperLayer,LinIf,If,Rx,1", "/*/LinIf/Rx/*/Ref")
            + fn("getXPathPduRef", "ForLowerLayer,PduR,If,Tx,1", "/*/PduR/Tx/*/Ref")
            + fn("getXPathPduId", "ForLowerLayer,PduR,If,Tx", "../Id")
            + fn("getXPathPduRef", "ForUpperLayer,CanIf,If,Tx,1", "/*/CanIf/Tx/*/Ref")
            + fn("getXPathPduId", "ForUpperLayer,CanIf,If,Tx", "../Id")
            + fn("getXPathPduRef", "ForUpperLayer,PduR,If,Rx,1", "/*/PduR/Up/*/Ref")
            + fn("getXPathPduId", "ForUpperLayer,PduR,If,Rx", "../Id")
            + fn("getXPathPduRef", "ForLowerLayer,Com,If,Rx,1", "/*/Com/Rx/*/Ref")
            + fn("getXPathPduId", "ForLowerLayer,Com,If,Rx", "../Id");

    /** PduR (own) with CanIf as zero-cost module for If Tx, below Dcm, an ASR32 upper layer. */
    private static final String ZERO_COST_AND_ASR32 = """
        <PduR id='PduR' type='PduR' release='4.2.2'>
          <Mods><Dcm><Upper>true</Upper></Dcm></Mods>
          <Tx><Z1><Ref>/EcuC/P/A</Ref><Id/></Z1><Z2><Ref>/EcuC/P/B</Ref><Id>1</Id></Z2><Z3><Ref>/EcuC/P/X</Ref><Id/></Z3><Z4><Ref>/EcuC/P/D</Ref><Id/></Z4></Tx>
          <TpRx><D1><Ref>/EcuC/P/E</Ref><Id/></D1></TpRx>
        </PduR>
        <CanIf id='CanIf' type='CanIf' release='4.2.2'><Tx>
          <X><Ref>/EcuC/P/A</Ref><Id>5</Id></X><Y><Ref>/EcuC/P/B</Ref><Id enabled='false'>6</Id></Y><W><Ref>/EcuC/P/C</Ref><Id>7</Id></W>
          <V><Ref>/EcuC/P/D</Ref><Id>1</Id></V><U><Ref>/EcuC/P/D</Ref><Id>2</Id></U>
        </Tx></CanIf>
        <Dcm id='Dcm' type='Dcm' release='4.2.2'><Rx><X><Ref>/EcuC/P/E</Ref><Id>9</Id></X></Rx></Dcm>
        """
            + fn("getZco", "ForLowerLayer,If", "CanIf")
            + fn("getXPathPduRef", "ForUpperLayer,PduR,If,Tx,1", "/*/PduR/Tx/*/Ref")
            + fn("getXPathPduId", "ForUpperLayer,PduR,If,Tx", "../Id")
            + fn("getXPathPduRef", "ForUpperLayer,CanIf,If,Tx,1", "/*/CanIf/Tx/*/Ref")
            + fn("getXPathPduId", "ForUpperLayer,CanIf,If,Tx", "../Id")
            + fn("getHandleIDPolicyVersion", "Dcm", "AUTOSAR32")
            + fn("getXPathPduRef", "ForUpperLayer,PduR,Tp,Rx,1", "/*/PduR/TpRx/*/Ref")
            + fn("getXPathPduId", "ForUpperLayer,PduR,Tp,Rx", "../Id")
            + fn("getXPathPduRef", "ForLowerLayer,Dcm,Tp,Rx,1", "/*/Dcm/Rx/*/Ref")
            + fn("getXPathPduId", "ForLowerLayer,Dcm,Tp,Rx", "../Id");

    /**
     * copyOf returns a new array padded with nulls to the full length, and arraycopy fills that
     * tail, so PARAMS itself is never changed between tests. For example, one extra parameter
     * gives six entries, with the extra one last.
     */
    private static Host run(String project, String... extraParams) throws Exception {
        String[] params = Arrays.copyOf(PARAMS, PARAMS.length + extraParams.length);
        System.arraycopy(extraParams, 0, params, PARAMS.length, extraParams.length);
        return Host.run(project, new AdjacentLayerHandleIdPushOperation(), params);
    }

    /**
     * R1 and R2 both reference A and get the same Rx id 0, and R3 (B) gets 1. T1 is the only Tx
     * entry, so it starts its own count at 0.
     */
    @Test
    void matchedOwnPdusGetIdsSharedPerEcuCPduWithRxAndTxCountedApart() throws Exception {
        Host host = run(STANDARD.formatted("true"));
        assertEquals("0", host.at("//R1/Id"));
        assertEquals("0", host.at("//R2/Id"));
        assertEquals("1", host.at("//R3/Id"));
        assertEquals("0", host.at("//T1/Id"));
    }

    @Test
    void zeroCostCopiesTheAdjacentIds() throws Exception {
        // Z1 references A, which CanIf's entry X carries with id 5. With getZco naming CanIf as
        // the zero-cost module, that 5 is copied instead of counted.
        assertEquals("5", run(ZERO_COST_AND_ASR32, "zeroCostXPathFunction=asc:getZco").at("//Z1/Id"));
    }

    /**
     * D1 references E, which the AUTOSAR32 module Dcm carries with id 9. Without
     * asr32UpperLayerSupport, D1 is counted and gets 0; with it, Dcm's 9 is copied.
     */
    @Test
    void asr32UpperLayerTpRxIdsAreCopied() throws Exception {
        assertEquals("0", run(ZERO_COST_AND_ASR32).at("//D1/Id"));
        assertEquals("9", run(ZERO_COST_AND_ASR32, "asr32UpperLayerSupport=true").at("//D1/Id"));
    }

    /**
     * LinIf's Calc switch decides whether LinIf references count. Switched off, D (referenced only
     * by LinIf) gets no id, and A is no longer matched by two modules, so no multiple-reference
     * code is raised. Switched on, D starts LinIf's group at 0. With zbcGroups=false the count
     * carries on after CanIf's A=0 and B=1, so D gets 2, while the separate Tx count still gives
     * T1 0.
     */
    @Test
    void calcSwitchAndGroupCounting() throws Exception {
        Host switchedOff = run(STANDARD.formatted("false"));
        assertNull(switchedOff.at("//R4/Id"));
        assertFalse(switchedOff.codes().contains(CODE_MULTIPLE_FOREIGN_REFERENCES));
        assertEquals("0", run(STANDARD.formatted("true")).at("//R4/Id"));
        Host carriedOn = run(STANDARD.formatted("true"), "zbcGroups=false");
        assertEquals("2", carriedOn.at("//R4/Id"));
        assertEquals("0", carriedOn.at("//T1/Id"));
    }

    /**
     * U1 is an upper-layer If Rx entry: its id ends disabled and keeps 3. A is referenced by both
     * CanIf and LinIf, and both R1 and R2 point at A, so the expected code appears twice, once per
     * handle id.
     */
    @Test
    void upperLayerIfRxIsDisabledAndASecondMatchKeepsTheFirstId() throws Exception {
        Host host = run(STANDARD.formatted("true"));
        assertEquals("false", host.at("//U1/Id/@enabled"));
        assertEquals("3", host.at("//U1/Id"));
        assertEquals("0", host.at("//R1/Id"));
        assertEquals(List.of(CODE_MULTIPLE_FOREIGN_REFERENCES, CODE_MULTIPLE_FOREIGN_REFERENCES), host.codes());
        assertEquals("The handle id /PduR/Rx/R1/Id of the EcuC PDU A is matched by more than one adjacent module: "
                + "first by CanIf through /*/CanIf/Rx/*/Ref, then by LinIf through /*/LinIf/Rx/*/Ref; it keeps the id from CanIf.",
                host.event.getMessages().get(0).getMessage());
    }

    /**
     * Dropping moduleId must yield exactly one code and leave R1's empty Id untouched, which
     * Host.at reports as null.
     */
    @Test
    void aMissingMandatoryParameterIsReportedAndNothingWritten() throws Exception {
        Host host = Host.run(STANDARD.formatted("true"), new AdjacentLayerHandleIdPushOperation(),
                Arrays.copyOf(PARAMS, 4));
        assertEquals(List.of(CODE_PUSHOPERATION_PARAMETER_NOT_SET), host.codes());
        assertEquals("Push operation AdjacentLayerHandleIdPushOperation: the parameter moduleId is not set.",
                host.event.getMessages().get(0).getMessage());
        assertNull(host.at("//R1/Id"));
    }

    /**
     * Z2 references B, whose CanIf id is disabled, and Z2's id is expected to be disabled too. D
     * has two CanIf ids, 1 and 2: Z4 takes the first, and U's reference is reported. Z3 points at
     * X, which is not an EcuC PDU. CanIf's W references C, which has no PduR entry, so C is
     * reported with CanIf.
     */
    @Test
    void zeroCostRules() throws Exception {
        Host host = run(ZERO_COST_AND_ASR32, "zeroCostXPathFunction=asc:getZco");
        assertEquals("false", host.at("//Z2/Id/@enabled"));
        assertEquals("1", host.at("//Z4/Id"));
        assertEquals(List.of(CODE_ECUC_PDU_REFERENCED_MULTIPLE_TIMES_DIFFERENT_HANDLE_ID,
                CODE_ECUC_PDU_COULD_NOT_CALC_HANDLE_ID_INV_ECUCPDU, CODE_ZERO_COST_HID_TO_COPY_NO_ROUTING_PATH_FOUND),
                host.codes());
        assertArrayEquals(new Object[] { "D", "/CanIf/Tx/U/Ref" }, host.event.getMessages().get(0).getArguments());
        assertArrayEquals(new Object[] { "/PduR/Tx/Z3/Ref" }, host.event.getMessages().get(1).getArguments());
        assertArrayEquals(new Object[] { "C", "CanIf" }, host.event.getMessages().get(2).getArguments());
    }
}
