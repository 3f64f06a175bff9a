/*
 * Tests three list-driven operations whose parameters name the list, the id node and the grouping.
 * The copy operation takes ids from a source entry. The group-by operation counts within groups
 * given by an XPath. The sub-group operation orders entries by a value list, and a missing sort
 * order is reported while numbering still happens.
 */
package lorlara.tresos.hidwiz;

import lorlara.tresos.hidwiz.api.HandleIdCopyPushOperation;
import lorlara.tresos.hidwiz.api.SimpleHandleIdGroupByXPathPushOperation;
import lorlara.tresos.hidwiz.api.SimpleHandleIdSubGroupsPushOperation;
import org.junit.jupiter.api.Test;

import java.util.List;

import static lorlara.tresos.hidwiz.generated.operationstatus.HandleIdWizardExtOperationStatus.CODE_PUSHOPERATION_PARAMETER_NOT_SET;
import static org.junit.jupiter.api.Assertions.*;

/** The copy, group-by and sub-group operations, which work on lists named by their parameters. */
class SimpleHandleIdPushOperationsTest {

    /**
     * D1 and D2 reference S1, whose Hid is 4, and D3 references S2, whose Hid x is not a number.
     * D2's Id is disabled, and only D1 has its own Hid, 8.
     */
    private static final String COPY = """
        <Src id='Src' type='Src' release='4.2.2'><L><S1><Hid>4</Hid></S1><S2><Hid>x</Hid></S2></L></Src>
        <Dst id='Dst' type='Dst' release='4.2.2'><L>
          <D1><Id>0</Id><Ref>/Src/L/S1</Ref><Hid>8</Hid></D1>
          <D2><Id enabled='false'>0</Id><Ref>/Src/L/S1</Ref></D2>
          <D3><Id>0</Id><Ref>/Src/L/S2</Ref></D3>
        </L></Dst>""";

    @Test
    void idsAreCopiedThroughTheSourceReference() throws Exception {
        Host host = Host.run(COPY, new HandleIdCopyPushOperation(),
                "listPath=/*/Dst/L/*", "idPath=Id", "sourceIdRefPath=Ref", "sourceIdPath=Hid");
        assertEquals("4", host.at("//D1/Id"));
        assertEquals("0", host.at("//D2/Id"), "a disabled target keeps its value");
        assertEquals("0", host.at("//D3/Id"), "a non-numeric source leaves the target as it was");
    }

    @Test
    void withoutSourceReferenceTheSourceIsTheEntryItself() throws Exception {
        // Without sourceIdRefPath the source id is read from the list entry itself, so D1 takes
        // its own Hid 8.
        Host host = Host.run(COPY, new HandleIdCopyPushOperation(),
                "listPath=/*/Dst/L/*", "idPath=Id", "sourceIdPath=Hid");
        assertEquals("8", host.at("//D1/Id"));
    }

    @Test
    void groupByXPathCountsFromZeroWithinEachGroup() throws Exception {
        // substring(Name, 1, 3) yields Can, Lin and Can. E1 and E2 each start their group at 0,
        // and E3 is the second Can entry, so it gets 1.
        Host host = Host.run("""
            <M id='M' type='M' release='4.2.2'><L>
              <E1><Name>CanA</Name></E1><E2><Name>LinB</Name></E2><E3><Name>CanC</Name></E3>
            </L></M>""", new SimpleHandleIdGroupByXPathPushOperation(),
                "listPath=/*/M/L", "idPath=Id", "groupBy=substring(Name, 1, 3)");
        assertEquals("0", host.at("//E1/Id"));
        assertEquals("0", host.at("//E2/Id"));
        assertEquals("1", host.at("//E3/Id"));
    }

    @Test
    void subGroupsGetTheIdsAgainInSortOrderWithValuesNotNamedLast() throws Exception {
        // subSortOrder z,y places E3 (z) at 0 and E2 (y) at 1. E1's x is not named, so it goes
        // last at 2.
        Host host = Host.run("""
            <M id='M' type='M' release='4.2.2'><L>
              <E1><K>x</K></E1><E2><K>y</K></E2><E3><K>z</K></E3>
            </L></M>""", new SimpleHandleIdSubGroupsPushOperation(),
                "listPath=/*/M/L", "idPath=Id", "subGroupBy=K", "subSortOrder=z,y");
        assertEquals("0", host.at("//E3/Id"));
        assertEquals("1", host.at("//E2/Id"));
        assertEquals("2", host.at("//E1/Id"));
    }

    @Test
    void withoutSortOrderTheMissingParameterIsReportedAndTheIdsStayInOrder() throws Exception {
        // Without subSortOrder the missing parameter is the only code, yet ids are still written
        // in list order: E1 gets 0 and E2 gets 1.
        Host host = Host.run("<M id='M' type='M' release='4.2.2'><L><E1><K>x</K></E1><E2><K>y</K></E2></L></M>",
                new SimpleHandleIdSubGroupsPushOperation(), "listPath=/*/M/L", "idPath=Id", "subGroupBy=K");
        assertEquals(List.of(CODE_PUSHOPERATION_PARAMETER_NOT_SET), host.codes());
        assertEquals("0", host.at("//E1/Id"));
        assertEquals("1", host.at("//E2/Id"));
    }
}
