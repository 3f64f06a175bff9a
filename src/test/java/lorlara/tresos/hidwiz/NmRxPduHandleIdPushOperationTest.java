/*
 * Runs one shared check for CanNm and UdpNm Rx PDU numbering: the template is built with the
 * module name filled into every tag. Rx PDUs are numbered per channel rather than per PDU. The
 * expected ids show that all PDUs of a channel share one id, and a channel without Rx PDUs uses up
 * no number.
 */
package lorlara.tresos.hidwiz;

import lorlara.tresos.hidwiz.api.asr40.CanNmRxPduHandleIdPushOperation;
import lorlara.tresos.hidwiz.api.asr40.UdpNmRxPduHandleIdPushOperation;
import lorlara.tresos.hidwiz.internal.AbstractHidWizHandleIdPushOperation;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NmRxPduHandleIdPushOperationTest {

    /** Channel A has two Rx PDUs, B none, C one. */
    private static void oneIdPerChannelWithRxPdus(String nm, AbstractHidWizHandleIdPushOperation operation) throws Exception {
        Host host = Host.run("""
            <%1$s id='%1$s' type='%1$s' release='4.2.2'><%1$sGlobalConfig><G><%1$sChannelConfig>
              <A><%1$sRxPdu><P><%1$sRxPduId>7</%1$sRxPduId></P><Q/></%1$sRxPdu></A>
              <B><%1$sRxPdu/></B>
              <C><%1$sRxPdu><P/></%1$sRxPdu></C>
            </%1$sChannelConfig></G></%1$sGlobalConfig></%1$s>""".formatted(nm), operation);
        // In channel A, P's existing 7 and Q's missing id both become 0. B has an empty Rx list,
        // so C's P gets 1 rather than 2.
        assertEquals("0", host.at("//A//P/" + nm + "RxPduId"));
        assertEquals("0", host.at("//A//Q/" + nm + "RxPduId"));
        assertEquals("1", host.at("//C//P/" + nm + "RxPduId"));
    }

    @Test
    void canNm() throws Exception {
        oneIdPerChannelWithRxPdus("CanNm", new CanNmRxPduHandleIdPushOperation());
    }

    @Test
    void udpNm() throws Exception {
        oneIdPerChannelWithRxPdus("UdpNm", new UdpNmRxPduHandleIdPushOperation());
    }
}
