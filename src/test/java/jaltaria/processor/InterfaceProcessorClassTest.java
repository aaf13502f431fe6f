/*
 * Exercises each InterfaceProcessorClass command against the host from HostTestBase. The tests
 * check returned values, the host's log of commands served, and an InterfaceException wherever the
 * host refuses a request or cannot be reached.
 */
package jaltaria.processor;

import com.sun.net.httpserver.HttpServer;
import jaltaria.model.Communication;
import jaltaria.model.Interface;
import jaltaria.model.NameValue;
import jaltaria.model.Response;
import jaltaria.model.exceptions.InterfaceException;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InterfaceProcessorClassTest extends HostTestBase {

    private static final String PAGE = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8";

    @Test
    void perCallConnectionsWithoutOpenAndOneSharedConnectionBetweenOpenAndClose() throws IOException {
        // Without open, getSize still gets through, with each call making its own connection.
        assertEquals(0, processor.getSize());
        processor.open();
        // Closing the host's server socket stops only new connections; the connection open made is
        // still served, so addCommunication succeeds over it.
        host.close();
        processor.addCommunication(communication("a.test", "GET / HTTP/1.1", null, null, null));
        assertEquals(1, processor.getSize());
        processor.close();
        // After close the processor has no shared connection and the host accepts no new one, so
        // getSize fails.
        assertThrows(InterfaceException.class, processor::getSize);
    }

    @Test
    void noHostListeningGivesInterfaceException() throws IOException {
        final int port;
        // Binding port 0 and closing the socket at once yields a port with nothing listening.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        processor.initialize(new Interface(InetAddress.getLoopbackAddress(), port));
        assertThrows(InterfaceException.class, processor::open);
        // openProject fails as well, so a call made without open also needs a reachable host.
        assertThrows(InterfaceException.class, () -> processor.openProject("p"));
    }

    @Test
    void projectInstrumentRemoteAndCaptureCommandsReachTheHost() {
        processor.openProject("/tmp/project one");
        processor.instrument(true);
        processor.initialize();
        processor.openRemote();
        processor.start();
        processor.stop();
        processor.closeRemote();
        processor.closeProject();
        // Each command appears once, in call order. The space in the project path survives, and
        // closeProject names the project that was open.
        assertEquals(Arrays.asList("openProject /tmp/project one", "instrument true", "initialize", "openRemote", "start", "stop",
                "closeRemote", "closeProject /tmp/project one"), host.log);
    }

    @Test
    void clearEmptiesTheListAndTheSelection() {
        processor.addCommunication(communication("a.test", "GET / HTTP/1.1", null, null, null));
        processor.setSelected(0);
        processor.clear();
        assertEquals(0, processor.getSize());
        assertEquals(-1, processor.getSelected());
    }

    @Test
    void selectionAndRangeAreStoredAndReadBack() {
        // The values are stored as given: selecting 3 in an empty list is accepted.
        processor.setSelected(3);
        processor.setBegin(10);
        processor.setEnd(20);
        assertEquals(3, processor.getSelected());
        assertEquals(10, processor.getBegin());
        assertEquals(20, processor.getEnd());
    }

    @Test
    void sendAcceptsAnIndexInTheListAndRefusesOneOutside() {
        processor.addCommunication(communication("a.test", "GET / HTTP/1.1", null, null, null));
        processor.send(0);
        // Entry 0 of the log is the addCommunication above, so send is entry 1.
        assertEquals("send 0", host.log.get(1));
        // With one communication only index 0 is valid, and the getters refuse -1 and 5 in the
        // same way.
        assertThrows(InterfaceException.class, () -> processor.send(1));
        assertThrows(InterfaceException.class, () -> processor.getCommunication(-1));
        assertThrows(InterfaceException.class, () -> processor.getRequestHeaderParameters(5));
        assertThrows(InterfaceException.class, () -> processor.getResponseContentParameters(5));
    }

    @Test
    void searchSelectsTheFirstMatchAndReplaceRewritesEveryMatchingBody() {
        processor.addCommunication(communication("a.test", "GET /a HTTP/1.1", null, "HTTP/1.1 200 OK\r\nContent-Type: text/plain", "Hello World"));
        processor.addCommunication(communication("a.test", "GET /b HTTP/1.1", null, PAGE, "<p>hello world</p>"));
        processor.addCommunication(communication("a.test", "GET /c HTTP/1.1", null, PAGE, "<p>Hello h3llo</p>"));

        // The content type is matched case-insensitively within the response Content-Type header,
        // so text/HTML skips the text/plain body 0. The case-sensitive "Hello" misses "hello" in 1
        // and matches 2.
        processor.search(true, false, "Hello", "text/HTML", "UTF-8");
        assertEquals(2, processor.getSelected());
        // An empty content type matches every response, and ignoring case, body 0 already matches.
        processor.search(false, false, "hello", "", "UTF-8");
        assertEquals(0, processor.getSelected());
        // As a regular expression, \d matches the 3 in h3llo.
        processor.search(true, true, "h\\dllo", "text/html", "UTF-8");
        assertEquals(2, processor.getSelected());
        // Without a regular expression the dot is literal, so nothing matches and the selection
        // falls back to -1.
        processor.search(true, false, "h.llo", "", "UTF-8");
        assertEquals(-1, processor.getSelected());

        // replace rewrites every matching text/html body, not only the first. The group reference
        // turns Hello and h3llo into jey and j3y, while text/plain body 0 keeps its Hello.
        processor.replace(false, true, "h(\\w)llo", "j$1y", "text/html", "UTF-8");
        assertEquals("Hello World", new String(processor.getCommunication(0).getResponse().getBody()));
        assertEquals("<p>jey world</p>", new String(processor.getCommunication(1).getResponse().getBody()));
        assertEquals("<p>jey j3y</p>", new String(processor.getCommunication(2).getResponse().getBody()));
        // With regular expression off, the replacement is taken literally, so a lone $, which
        // Matcher.replaceAll would otherwise reject, is written as is.
        processor.replace(true, false, "j3y", "$", "", "UTF-8");
        assertEquals("<p>jey $</p>", new String(processor.getCommunication(2).getResponse().getBody()));
    }

    @Test
    void communicationsAreAddedAndReadBackWithNullsKeptApartFromEmptyBodies() {
        // The returned indexes follow insertion order, and the é checks that the request body
        // bytes come back unchanged.
        assertEquals(0, processor.addCommunication(communication("a.test", "POST /f HTTP/1.1\r\nHost: a.test", "x=\u00e9", PAGE, "")));
        assertEquals(1, processor.addCommunication(communication("b.test", "GET / HTTP/1.1", null, null, null)));

        final Communication full = processor.getCommunication(0);
        assertEquals("a.test", full.getHost());
        assertEquals("POST /f HTTP/1.1\r\nHost: a.test", full.getRequest().getHeader());
        assertArrayEquals(bytes("x=\u00e9"), full.getRequest().getBody());
        assertEquals(PAGE, full.getResponse().getHeader());
        // An empty body comes back as an empty array, while a null request body and a missing
        // response come back as null.
        assertArrayEquals(new byte[0], full.getResponse().getBody());

        final Communication bare = processor.getCommunication(1);
        assertNull(bare.getRequest().getBody());
        assertNull(bare.getResponse());
    }

    @Test
    void headerAndContentParametersAreSplitFromTheCommunication() {
        processor.addCommunication(communication("a.test", "POST /f?q=1&flag HTTP/1.1\r\nHost: a.test\r\nCookie: a=b: c", "=anon&name=x",
                "HTTP/1.1 200 OK\r\nSet-Cookie: s=1", "k=v"));
        processor.addCommunication(communication("a.test", "GET / HTTP/1.1", null, null, null));

        final NameValue[] requestHeader = processor.getRequestHeaderParameters(0);
        // The request line is not a field, which leaves Host and Cookie.
        assertEquals(2, requestHeader.length);
        assertEquals("Cookie", requestHeader[1].getName());
        // Only the first colon splits name from value, so the rest of the Cookie line stays in the
        // value.
        assertEquals("a=b: c", requestHeader[1].getValue());
        assertEquals("s=1", processor.getResponseHeaderParameters(0)[0].getValue());

        final NameValue[] content = processor.getRequestContentParameters(0);
        // Query pairs come first, then body pairs: q=1, flag with no '=' giving a null value,
        // "=anon" giving a null name, then name=x.
        assertEquals(4, content.length);
        assertEquals("q", content[0].getName());
        assertEquals("1", content[0].getValue());
        assertEquals("flag", content[1].getName());
        assertNull(content[1].getValue());
        assertNull(content[2].getName());
        assertEquals("anon", content[2].getValue());
        assertEquals("x", content[3].getValue());
        assertEquals("v", processor.getResponseContentParameters(0)[0].getValue());

        // A request without a query or body gives an empty array, and a missing response gives
        // null for both response getters.
        assertEquals(0, processor.getRequestContentParameters(1).length);
        assertNull(processor.getResponseHeaderParameters(1));
        assertNull(processor.getResponseContentParameters(1));
    }

    @Test
    void filtersCountTheCommunicationsOfEachHostOnceFilterRan() {
        // getFilters is null until filter has run.
        assertNull(processor.getFilters());
        processor.addCommunication(communication("b.test", "GET / HTTP/1.1", null, null, null));
        processor.addCommunication(communication("a.test", "GET / HTTP/1.1", null, null, null));
        processor.addCommunication(communication("b.test", "GET /x HTTP/1.1", null, null, null));
        processor.filter();

        final NameValue[] filters = processor.getFilters();
        assertEquals(2, filters.length);
        // Hosts come in order of first appearance, so b.test precedes a.test, and the counts
        // arrive as decimal strings.
        assertEquals("b.test", filters[0].getName());
        assertEquals("2", filters[0].getValue());
        assertEquals("a.test", filters[1].getName());
        assertEquals("1", filters[1].getValue());
    }

    @Test
    void browserImageIsNullBeforeConnectingAndAPngAfter() {
        assertEquals("", processor.getBrowserUrl());
        processor.setBrowserConnect(true);
        // Connected but with no URL set, there is still no image.
        assertNull(processor.getBrowserImage());
        processor.setBrowserUrl("http://a.test/");
        processor.setBrowserLocation("top");
        assertEquals("http://a.test/", processor.getBrowserUrl());
        final byte[] image = processor.getBrowserImage();
        // The first four bytes are the start of the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(image, 4));
        processor.setBrowserConnect(false);
        assertNull(processor.getBrowserImage());
        assertTrue(host.log.contains("setBrowserLocation top"));
    }

    @Test
    void playMakesTheRequestAndGivesNullWithNothingListening() throws IOException {
        final HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler echoes the method and the request body, answers 201 and adds an X-Echo
        // header.
        web.createContext("/echo", exchange -> {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            final byte[] answer = (exchange.getRequestMethod() + " " + body).getBytes("UTF-8");
            exchange.getResponseHeaders().add("X-Echo", "yes");
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        web.start();
        final String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/echo";
        try {
            final Response response = processor.play(url, "POST", bytes("a=1"));
            assertTrue(response.getHeader().startsWith("HTTP/1.1 201"), response.getHeader());
            // The JDK server sends header names with only the first letter upper case, hence
            // X-echo, and the check expects CRLF before that header line.
            assertTrue(response.getHeader().contains("\r\nX-echo: yes"), response.getHeader());
            assertEquals("POST a=1", new String(response.getBody(), "UTF-8"));
            // A null body sends no request body, so the echo is the method and a space.
            assertEquals("GET ", new String(processor.play(url, "GET", null).getBody(), "UTF-8"));
        } finally {
            web.stop(0);
        }
        // After the server stops, play gives null instead of throwing, and it does the same for a
        // string that is not a URL.
        assertNull(processor.play(url, "GET", null));
        assertNull(processor.play("not a url", "GET", null));
    }

}
