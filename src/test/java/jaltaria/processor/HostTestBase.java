/*
 * Gives each processor test a fresh host on a loopback port and a processor initialized for it,
 * and takes both down after the test. The static helpers build UTF-8 communications for the tests
 * to add.
 */
package jaltaria.processor;

import host.HostServer;
import jaltaria.model.Communication;
import jaltaria.model.Interface;
import jaltaria.model.Request;
import jaltaria.model.Response;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Starts the host stand-in on a free loopback port and a processor initialized for it.
 */
abstract class HostTestBase {

    HostServer host;

    InterfaceProcessorClass processor;

    @BeforeEach
    void startHost() throws IOException {
        // Port 0 lets the system choose a free port, which getPort then reports to the processor.
        host = new HostServer(0);
        processor = new InterfaceProcessorClass();
        processor.initialize(new Interface(InetAddress.getLoopbackAddress(), host.getPort()));
    }

    @AfterEach
    void stopHost() throws IOException {
        processor.close();
        processor.destroy();
        host.close();
    }

    static byte[] bytes(final String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A null header leaves out the whole request or response and ignores its body. A null body
     * stays null, while "" becomes an empty array.
     */
    static Communication communication(final String host, final String requestHeader, final String requestBody,
                                       final String responseHeader, final String responseBody) {
        return new Communication(host,
                requestHeader == null ? null : new Request(requestHeader, bytes(requestBody)),
                responseHeader == null ? null : new Response(responseHeader, bytes(responseBody)));
    }

}
