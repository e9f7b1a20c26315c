/*
 * Runs the JMeter samplers as a test plan would, against a WnspHostStub on a loopback port. A TCP
 * connect sampler opens the link, a WNSP connect sampler performs the handshake, and message
 * samplers then send and check labels, response data and the lines the host printed. Separate
 * sampler objects share the connection through per-thread state. freshThreadVariables resets that
 * state before each test, so session() has to run before any message sampler.
 */
package com.telbelia.jmeter.wnsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telbelia.apac.wnsp.protocol.MessageType;
import com.telbelia.apac.wnsp.stub.WnspHostStub;
import com.telbelia.jmeter.wnsp.samplers.TCPConnectSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPAnyMessageSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPCheckVersionMessageSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPConnectSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPDisconnectSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPETicketMessageSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPLog2DHMessageSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPOpiLogMessageSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPSPDHMessageSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPServiceRequestMessageSampler;
import com.telbelia.jmeter.wnsp.samplers.WNSPUpdateMessageSampler;

import java.net.ServerSocket;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.jmeter.samplers.SampleResult;
import org.apache.jmeter.threads.JMeterContextService;
import org.apache.jmeter.threads.JMeterVariables;
import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each sampler job as JMeter drives it, in plan order, against the WNSP host stand-in.
 */
class SamplersTest {

    /**
     * Every sampler sends this terminal id, and the host's log lines carry it as tid=, which
     * hostReceived matches on.
     */
    private static final String TID = "T0000001";
    /**
     * One plain fid A and one composed fid B with sub-fid 1; the host describes this body as
     * A=alpha B[1=one].
     */
    private static final String WNSP_XML = "<WNSP><FID Name=\"A\" Data=\"alpha\"/>"
            + "<FID Name=\"B\"><FID Name=\"1\" Data=\"one\"/></FID></WNSP>";
    /**
     * Each header field is named by its character positions, from 1 to 48. Sub-fid T of fid 6
     * carries the KSN that the host combines with its BDK to check the MAC.
     */
    private static final String SPDH_XML = "<TRANSACTION><SPDH><HEADER>"
            + "<HDR Name=\"1-2\" Data=\"9.\"/><HDR Name=\"3-4\" Data=\"01\"/>"
            + "<HDR Name=\"5-20\" Data=\"        " + TID + "\"/><HDR Name=\"21-26\" Data=\"000001\"/>"
            + "<HDR Name=\"27-38\" Data=\"240305093015\"/><HDR Name=\"39\" Data=\"F\"/><HDR Name=\"40\" Data=\"O\"/>"
            + "<HDR Name=\"41-42\" Data=\"00\"/><HDR Name=\"43-45\" Data=\"000\"/><HDR Name=\"46-48\" Data=\"000\"/>"
            + "</HEADER><EXTENSION><FID Name=\"B\" Data=\"1000\"/>"
            + "<FID Name=\"6\"><FID Name=\"T\" Data=\"FFFF9876543210E00001\"/></FID></EXTENSION></SPDH></TRANSACTION>";

    /**
     * A single host, started once for the class, serves every test.
     */
    private static WnspHostStub host;

    @BeforeAll
    static void startHost() throws Exception {
        // Port 0 lets the system choose a free port, and getPort reads it back.
        host = new WnspHostStub(0, WnspHostStub.DEFAULT_BDK, ServerSocketFactory.getDefault());
    }

    @AfterAll
    static void stopHost() throws Exception {
        host.close();
    }

    @BeforeEach
    void freshThreadVariables() {
        // New variables for each test, so a session opened by an earlier test is not found, which
        // the "No session" check relies on.
        JMeterContextService.getContext().setVariables(new JMeterVariables());
    }

    private static SampleResult tcpConnect(int port, boolean ssl, String bdk) {
        TCPConnectSampler sampler = new TCPConnectSampler();
        sampler.setName("TCP Connect");
        sampler.setIp("127.0.0.1");
        sampler.setPort(port);
        sampler.setTimeout(5000);
        sampler.setSsl(ssl);
        sampler.setBdk(bdk);
        // threadStarted is called by hand before sampling, as JMeter calls it at thread start.
        sampler.threadStarted();
        return sampler.sample(null);
    }

    private static SampleResult wnspConnect(String version) {
        WNSPConnectSampler sampler = new WNSPConnectSampler();
        sampler.setName("WNSP Connect");
        sampler.setTid(TID);
        sampler.setVersion(version);
        return sampler.sample(null);
    }

    private static void session(String version, String bdk) {
        // Both steps must succeed before a message sampler can run. The BDK given to the TCP
        // connect is the one the SPDH sampler later uses for its MAC.
        assertTrue(tcpConnect(host.getPort(), false, bdk).isSuccessful());
        assertTrue(wnspConnect(version).isSuccessful());
    }

    private static boolean hostReceived(String text) {
        // Only lines the host printed for incoming messages start with "recv", so replies it sent
        // never match.
        return host.lines.stream().anyMatch(line -> line.startsWith("recv") && line.contains(text));
    }

    @Test
    void tcpConnectPlainTlsAndRefused() throws Exception {
        assertTrue(tcpConnect(host.getPort(), false, WnspHostStub.DEFAULT_BDK).isSuccessful());

        // A second host listens on an SSL server socket; with ssl set, the TCP connect must finish
        // the TLS handshake, and the WNSP connect then runs over it.
        try (WnspHostStub tlsHost = new WnspHostStub(0, WnspHostStub.DEFAULT_BDK, SSLServerSocketFactory.getDefault())) {
            assertTrue(tcpConnect(tlsHost.getPort(), true, WnspHostStub.DEFAULT_BDK).isSuccessful());
            assertTrue(wnspConnect("12").isSuccessful());
        }

        int closedPort;
        // The port had a listener that is now closed, so nothing accepts the connect.
        try (ServerSocket free = new ServerSocket(0)) {
            closedPort = free.getLocalPort();
        }
        SampleResult refused = tcpConnect(closedPort, false, WnspHostStub.DEFAULT_BDK);
        assertFalse(refused.isSuccessful());
        // The failed connect counts exactly one error. The log4j ThreadContext stack must be empty
        // afterwards, so the error path leaves no entries behind.
        assertEquals(1, refused.getErrorCount());
        assertEquals(0, ThreadContext.getDepth());
    }

    @Test
    void wnspConnectBothVersionsOrNoSession() throws Exception {
        // No TCP connect has run in this test, so the WNSP connect fails at once with the label
        // "WNSPConnect: No session".
        SampleResult noSession = wnspConnect("11");
        assertFalse(noSession.isSuccessful());
        assertEquals("WNSPConnect: No session", noSession.getSampleLabel());

        session("11", WnspHostStub.DEFAULT_BDK);
        // Each version runs on its own new TCP connection. The host picks the 2048-bit key and
        // TlsSessionV12 when fid v is "12", and the 1024-bit key with TlsSessionV11 otherwise.
        session("12", WnspHostStub.DEFAULT_BDK);

        // The TCP connect completes in this listener's backlog, but nothing ever answers. The WNSP
        // connect must give up after its own 300 ms timeout, well before the 5000 ms set on the
        // TCP connect.
        try (ServerSocket silentHost = new ServerSocket(0)) {
            assertTrue(tcpConnect(silentHost.getLocalPort(), false, WnspHostStub.DEFAULT_BDK).isSuccessful());
            WNSPConnectSampler sampler = new WNSPConnectSampler();
            sampler.setName("WNSP Connect");
            sampler.setTimeout(300);
            SampleResult timedOut = sampler.sample(null);
            assertFalse(timedOut.isSuccessful());
            assertTrue(timedOut.getTime() < 5000, String.valueOf(timedOut.getTime()));
        }
    }

    @Test
    void serviceRequestAndUpdateGetTheirFidsBack() {
        session("12", WnspHostStub.DEFAULT_BDK);

        WNSPServiceRequestMessageSampler service = new WNSPServiceRequestMessageSampler();
        service.setName("Service");
        service.setTid(TID);
        service.setMsg(WNSP_XML);
        SampleResult serviceResult = service.sample(null);
        assertTrue(serviceResult.isSuccessful());
        // The service sampler labels its result WNSPServiceResponse plus the r code, while the
        // update, any and SPDH samplers start their labels with the sampler name.
        assertEquals("WNSPServiceResponse(000)", serviceResult.getSampleLabel());
        String xml = serviceResult.getResponseDataAsString();
        // The host echoes the request's fids and adds r = "000" because the request held fids, so
        // all three values are in the response XML.
        assertTrue(xml.contains("Data=\"alpha\"") && xml.contains("Data=\"one\"") && xml.contains("Data=\"000\""), xml);

        WNSPUpdateMessageSampler update = new WNSPUpdateMessageSampler();
        update.setName("Update");
        update.setTid(TID);
        update.setMsg(WNSP_XML);
        SampleResult updateResult = update.sample(null);
        assertTrue(updateResult.isSuccessful());
        assertEquals("Update(000)", updateResult.getSampleLabel());
        // The host prints a received request as type, terminal id and its fids described as
        // name=data.
        assertTrue(hostReceived("UPDATE_REQUEST tid=" + TID + " A=alpha B[1=one]"));
    }

    @Test
    void anyMessageWithAndWithoutResponse() {
        session("11", WnspHostStub.DEFAULT_BDK);

        WNSPAnyMessageSampler request = new WNSPAnyMessageSampler();
        request.setName("Any");
        request.setMsg(WNSP_XML);
        // With a response expected, the sampler waits for the given response type and labels the
        // result with its r code.
        request.setReqType(MessageType.SERVICE_REQUEST);
        request.setResType(MessageType.SERVICE_RESPONSE);
        request.setWithResponse(true);
        SampleResult withResponse = request.sample(null);
        assertTrue(withResponse.isSuccessful());
        assertEquals("Any(000)", withResponse.getSampleLabel());

        WNSPAnyMessageSampler log = new WNSPAnyMessageSampler();
        log.setName("Any log");
        log.setMsg("<WNSP><FID Name=\"D\" Data=\"any log\"/></WNSP>");
        log.setReqType(MessageType.LOGDATA);
        // Without a response the sampler only sends. The host logs LOGDATA through logText and
        // answers with a bare ACK.
        log.setWithResponse(false);
        assertTrue(log.sample(null).isSuccessful());
        assertTrue(hostReceived("LOGDATA tid=" + TID + " D=any log"));
    }

    private static SampleResult spdh() {
        WNSPSPDHMessageSampler sampler = new WNSPSPDHMessageSampler();
        sampler.setName("SPDH");
        sampler.setTid(TID);
        sampler.setMsg(SPDH_XML);
        return sampler.sample(null);
    }

    @Test
    void spdhMacIsCheckedUnderTheConnectBdk() {
        session("12", WnspHostStub.DEFAULT_BDK);
        SampleResult good = spdh();
        assertTrue(good.isSuccessful());
        assertEquals("SPDH(000)", good.getSampleLabel());

        // A new session whose TCP connect carries a different BDK. The host's MAC check fails, and
        // it answers with WRONG_MAC, which the sampler reports as response code 898 and a failed
        // sample.
        session("12", "FEDCBA98765432100123456789ABCDEF");
        SampleResult wrongMac = spdh();
        assertFalse(wrongMac.isSuccessful());
        assertEquals("898", wrongMac.getResponseCode());
    }

    @Test
    void oneWayMessagesReachTheHost() {
        session("12", WnspHostStub.DEFAULT_BDK);

        // One-way messages get only an ACK from the host, so success is proved by the fids it
        // printed.
        WNSPETicketMessageSampler ticket = new WNSPETicketMessageSampler();
        ticket.setName("E-Ticket");
        ticket.setTid(TID);
        ticket.setMsg("<WNSP><FID Name=\"C\" Data=\"ticket-42\"/></WNSP>");
        assertTrue(ticket.sample(null).isSuccessful());
        assertTrue(hostReceived("ELECTRONIC_TICKET tid=" + TID + " C=ticket-42"));

        WNSPLog2DHMessageSampler log2dh = new WNSPLog2DHMessageSampler();
        log2dh.setName("Log2DH");
        log2dh.setTid(TID);
        log2dh.setMsg("dh log line");
        assertTrue(log2dh.sample(null).isSuccessful());
        // The Log2DH sampler sends its text as fid D together with T holding the terminal id and
        // fixed fids M=u, r=0 and X=0.
        assertTrue(hostReceived("T=" + TID + " D=dh log line M=u r=0 X=0"));

        String opiText = "OPI started\nterminal ready";
        WNSPOpiLogMessageSampler opi = new WNSPOpiLogMessageSampler();
        opi.setName("OpiLog");
        opi.setTid(TID);
        opi.setMsg(opiText);
        assertTrue(opi.sample(null).isSuccessful());
        // When M is "P", the host Base64-decodes and gunzips fid D before printing it. The
        // two-line text therefore matches only if the sampler compressed and encoded it.
        assertTrue(hostReceived("T=" + TID + " D=" + opiText + " M=P"));

        WNSPCheckVersionMessageSampler check = new WNSPCheckVersionMessageSampler();
        check.setName("CheckVersion");
        check.setTid(TID);
        check.setMsg("1.2.3");
        assertTrue(check.sample(null).isSuccessful());
        // The version check sends the version text in fid D with M=s.
        assertTrue(hostReceived("D=1.2.3 M=s"));
    }

    @Test
    void disconnectOnceThenDisconnectedAlready() {
        session("11", WnspHostStub.DEFAULT_BDK);
        WNSPDisconnectSampler disconnect = new WNSPDisconnectSampler();
        disconnect.setName("Disconnect");
        disconnect.setTid(TID);

        // The first disconnect succeeds; a second on the same thread is refused as "Disconnected
        // already".
        assertTrue(disconnect.sample(null).isSuccessful());
        SampleResult again = disconnect.sample(null);
        assertFalse(again.isSuccessful());
        assertEquals("Disconnect: Disconnected already", again.getSampleLabel());

        WNSPCheckVersionMessageSampler after = new WNSPCheckVersionMessageSampler();
        after.setName("CheckVersion");
        after.setMsg("1.2.3");
        // A message sampler run after the disconnect fails with an error label ending in
        // "disconnected".
        assertEquals("CheckVersion:Error - disconnected", after.sample(null).getSampleLabel());
    }
}
