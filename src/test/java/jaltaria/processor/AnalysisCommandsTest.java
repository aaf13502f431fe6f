/*
 * Runs the runtime data, analysis, structure and coverage commands over three communications.
 * Communication 0 is GET a.test/index.html answered 200 text/html, 1 is GET /next answered 404
 * text/plain, and 2 is a POST to b.test/form with no response; 1 and 2 both carry Referer INDEX.
 * Each test first saves that list to a temporary file, which analyze reads instead of the live
 * list.
 */
package jaltaria.processor;

import jaltaria.model.Analysis.AdvancedItem;
import jaltaria.model.Analysis.BasicItem;
import jaltaria.model.Color;
import jaltaria.model.Structure.StructureItem;
import jaltaria.model.exceptions.InterfaceException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AnalysisCommandsTest extends HostTestBase {

    private static final String INDEX = "http://a.test/index.html";

    @TempDir
    Path folder;

    private String runtimeData;

    @BeforeEach
    void addCommunications() {
        processor.addCommunication(communication("a.test", "GET /index.html HTTP/1.1", null,
                "HTTP/1.1 200 OK\r\nContent-Type: text/html", "<a href=/next>"));
        processor.addCommunication(communication("a.test", "GET /next HTTP/1.1\r\nReferer: " + INDEX, null,
                "HTTP/1.1 404 Not Found\r\nContent-Type: text/plain", "missing"));
        processor.addCommunication(communication("b.test", "POST /form HTTP/1.1\r\nReferer: " + INDEX, "a=1", null, null));
        runtimeData = folder.resolve("runtime.data").toString();
        // The saved file outlives clear, so a test can empty the list and still reload or analyze
        // it.
        processor.getRuntimeData(runtimeData);
    }

    private void analyze(final short outputLevel, final boolean basic, final boolean advanced, final boolean structure) {
        processor.analyze(runtimeData, outputLevel, basic, advanced, structure, false, false);
    }

    @Test
    void runtimeDataIsWrittenAndReadBackAfterClear() {
        processor.clear();
        assertEquals(0, processor.getSize());
        // setRuntimeData replaces the emptied list with the three saved communications, bodies
        // included.
        processor.setRuntimeData(runtimeData);
        assertEquals(3, processor.getSize());
        assertEquals("b.test", processor.getCommunication(2).getHost());
        assertArrayEquals(bytes("missing"), processor.getCommunication(1).getResponse().getBody());
        assertThrows(InterfaceException.class, () -> processor.setRuntimeData(folder.resolve("none").toString()));
    }

    @Test
    void basicItemsInTheLongLayoutAreNumberedFromTheOffsetAndWrittenToAFile() throws IOException {
        assertEquals(0, processor.getAnalysisBasicSize());
        // outputLevel 1 selects the long layout, whose item indexes count up from the requested
        // offset.
        analyze((short) 1, true, false, false);
        assertEquals(3, processor.getAnalysisBasicSize());

        final BasicItem[] items = processor.getAnalysisBasicItems(1, 2);
        assertEquals(1, items[0].getIndex());
        // Thread index is the request method's position in the host's method list (GET 0, POST 1).
        // Depth is the status code and event is the reason phrase. Range is the position of the
        // Content-Type among the distinct types so far: text/html 0, text/plain 1.
        assertEquals(0, items[0].getThreadIndex());
        assertEquals("http://a.test/next", items[0].getType());
        assertEquals(404, items[0].getDepth());
        assertEquals("Not Found", items[0].getEvent());
        assertEquals(1, items[0].getRange());
        assertEquals(2, items[1].getIndex());
        assertEquals(1, items[1].getThreadIndex());
        // The POST has no response, so its depth is 0, and with no Content-Type its range is -1.
        assertEquals(0, items[1].getDepth());
        assertEquals(-1, items[1].getRange());

        final Path basic = folder.resolve("basic.txt");
        processor.getAnalysisBasic(basic.toString());
        // Fields are tab separated in the order thread, bucket, type, depth, event, owner, range;
        // the POST's empty reason phrase leaves two tabs together.
        assertEquals(Arrays.asList("0\t0\t" + INDEX + "\t200\tOK\t0\t0", "0\t1\thttp://a.test/next\t404\tNot Found\t1\t1",
                "1\t2\thttp://b.test/form\t0\t\t2\t-1"), Files.readAllLines(basic, StandardCharsets.UTF_8));

        // Offset 2 with length 2 would end past the three items.
        assertThrows(InterfaceException.class, () -> processor.getAnalysisBasicItems(2, 2));
        assertThrows(InterfaceException.class, () -> processor.getAnalysisBasicItems(-1, 1));
    }

    @Test
    void basicItemsInTheShortLayoutTakeTheirNumberFromTheWire() {
        // outputLevel 0 selects the short layout, whose index comes over the wire and whose depth
        // reads 0.
        analyze((short) 0, true, false, false);
        final BasicItem[] items = processor.getAnalysisBasicItems(2, 1);
        assertEquals(2, items[0].getIndex());
        assertEquals(2, items[0].getBucketIndex());
        assertEquals(0, items[0].getDepth());
        assertEquals(2, items[0].getOwner());
    }

    @Test
    void analyzeOfAMissingFileAndBasicOutputWithoutItemsAreRefused() {
        assertThrows(InterfaceException.class, () -> processor.analyze(folder.resolve("none").toString(), (short) 0, true, true, true, true, true));
        assertThrows(InterfaceException.class, () -> processor.getAnalysisBasic(folder.resolve("basic.txt").toString()));
    }

    @Test
    void advancedTreesGroupHostsAndFollowReferers() {
        assertNull(processor.getAnalysisValueItems());
        assertNull(processor.getAnalysisForwardItems());
        assertNull(processor.getAnalysisReverseItems());
        analyze((short) 0, false, true, false);

        final AdvancedItem[] value = processor.getAnalysisValueItems();
        assertEquals(2, value.length);
        // Value items group by host in order of first appearance. a.test merges GREEN from 200
        // with RED from 404 into RED, and its filter is its member count.
        assertEquals("a.test", value[0].getText());
        assertEquals(Color.RED, value[0].getColor());
        assertEquals(2, value[0].getFilter());
        assertEquals("GET /next HTTP/1.1", value[0].getChildren()[1].getText());
        // A leaf shows its request line, has its status code as filter, and has null children.
        assertEquals(404, value[0].getChildren()[1].getFilter());
        assertNull(value[0].getChildren()[1].getChildren());
        // b.test's only member has no response and so no color; the group's index is that member,
        // 2.
        assertEquals(Color.NONE, value[1].getColor());
        assertEquals(2, value[1].getIndex());

        final AdvancedItem[] forward = processor.getAnalysisForwardItems();
        // Forward children are the communications whose Referer equals this URL: INDEX has 1 and
        // 2, while /next has none and gets an empty array rather than null.
        assertEquals(Color.GREEN, forward[0].getColor());
        assertEquals(2, forward[0].getChildren()[1].getIndex());
        assertEquals(0, forward[1].getChildren().length);

        final AdvancedItem[] reverse = processor.getAnalysisReverseItems();
        // A reverse item's child is the communication its Referer names, and a communication
        // without a Referer has null children; 2 points back to 0.
        assertNull(reverse[0].getChildren());
        assertEquals(0, reverse[2].getChildren()[0].getIndex());
    }

    @Test
    void structureItemsCarryTheirBlockOnlyOnTheLeaves() {
        assertNull(processor.getStructureCodeItems());
        assertNull(processor.getStructureLocations());
        processor.structure();

        final StructureItem[] code = processor.getStructureCodeItems();
        assertEquals("a.test", code[0].getText());
        // Only target-level items carry a block, holding their communication indexes and response
        // body sizes; 7 is the byte length of "missing".
        assertEquals(2, code[0].getCount());
        assertNull(code[0].getChildrens());
        final StructureItem next = code[0].getChildren()[1];
        assertEquals("/next", next.getText());
        assertNull(next.getChildren());
        assertEquals(Color.RED, next.getChildrens().getColor());
        assertArrayEquals(new int[] {1}, next.getChildrens().getIndexes());
        assertArrayEquals(new int[] {7}, next.getChildrens().getCounts());

        final StructureItem[] call = processor.getStructureCallItems();
        // Call items group by Referer, with "" for none, so communication 0 forms the first group
        // and 1 and 2 share INDEX.
        assertEquals("", call[0].getText());
        assertEquals(INDEX, call[1].getText());
        assertEquals(2, call[1].getCount());
        assertEquals("http://b.test/form", call[1].getChildren()[1].getText());
        assertArrayEquals(new int[] {0}, call[1].getChildren()[1].getChildrens().getCounts());

        assertArrayEquals(new String[] {INDEX, "http://a.test/next", "http://b.test/form"}, processor.getStructureLocations());
    }

    @Test
    void analyzeBuildsTheStructureOfTheFileItReads() {
        processor.clear();
        // With the list cleared, the three locations can only come from the file.
        analyze((short) 0, false, false, true);
        assertEquals(3, processor.getStructureLocations().length);
    }

    @Test
    void coverageIsTheShareOfCommunicationsWithAResponse() {
        // Two of the three communications have a response; an empty list gives 0.
        assertEquals(2f / 3, processor.getCoverage());
        processor.clear();
        assertEquals(0f, processor.getCoverage());
    }

}
