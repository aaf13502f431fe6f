/*
 * A plain stand-in for the host application that InterfaceProcessorClass talks to; it is not that
 * host. It answers every command over loopback TCP as the client writes and reads it, and computes
 * each reply from what it was sent. The host's browser renderer is not rebuilt: the browser image
 * is a blank PNG.
 */
package host;

import jaltaria.io.ByteArrayDataReader;
import jaltaria.io.ByteArrayDataWriter;
import jaltaria.io.DataReader;
import jaltaria.io.DataWriter;
import jaltaria.model.Analysis.AdvancedItem;
import jaltaria.model.Analysis.BasicItem;
import jaltaria.model.Color;
import jaltaria.model.Communication;
import jaltaria.model.Request;
import jaltaria.model.Response;
import jaltaria.model.Structure.StructureItem;
import jaltaria.model.Structure.StructureItems;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HostServer {

    private static final List<String> METHODS = Arrays.asList("GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS");

    /** One line per command served: its name and decoded arguments. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final ServerSocket serverSocket;

    private final Thread acceptor;

    private String project;
    private boolean instrumented, remote, capturing;
    private final List<Communication> communications = new ArrayList<Communication>();
    private int selected = -1, begin, end;
    private List<String[]> filters;
    private String browserUrl = "", browserLocation;
    private boolean browserConnect;

    private BasicItem[] basicItems = new BasicItem[0];
    private boolean shortLayout;
    private AdvancedItem[] valueItems, forwardItems, reverseItems;
    private StructureItem[] codeItems, callItems;
    private String[] locations;

    public HostServer(final int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::accept, "host-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(final String[] args) throws Exception {
        final HostServer server = new HostServer(Integer.parseInt(args[0]));
        System.out.println("HostServer listening on " + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort());
        server.acceptor.join();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                final Thread thread = new Thread(() -> serve(socket), "host-connection");
                thread.setDaemon(true);
                thread.start();
            } catch (final IOException e) {
                return;
            }
        }
    }

    private void serve(final Socket socket) {
        try (Socket s = socket) {
            final DataInputStream in = new DataInputStream(s.getInputStream());
            final DataOutputStream out = new DataOutputStream(s.getOutputStream());
            int command;
            while ((command = in.read()) > 0) {
                synchronized (this) {
                    handle(command, in, out);
                }
                out.flush();
            }
        } catch (final IOException e) {
            System.out.println("connection ended: " + e);
        }
    }

    private void log(final String line) {
        System.out.println(line);
        log.add(line);
    }

    private void handle(final int command, final DataInputStream in, final DataOutputStream out) throws IOException {
        final DataReader r;
        final int index;
        switch (command) {
            case 1:
                project = payload(in).readString();
                log("openProject " + project);
                out.write(0);
                break;
            case 47:
                log("closeProject " + project);
                project = null;
                out.write(0);
                break;
            case 2:
                instrumented = payload(in).readBoolean();
                log("instrument " + instrumented);
                out.write(0);
                break;
            case 3:
                log("initialize");
                out.write(0);
                break;
            case 11:
            case 35:
                remote = command == 11;
                log(remote ? "openRemote" : "closeRemote");
                out.write(0);
                break;
            case 12:
            case 13:
                capturing = command == 12;
                log(capturing ? "start" : "stop");
                out.write(0);
                break;
            case 4:
                communications.clear();
                selected = -1;
                log("clear");
                out.write(0);
                break;
            case 5:
                log("getSize");
                replyInt(out, communications.size());
                break;
            case 6:
                log("getSelected");
                replyInt(out, selected);
                break;
            case 7:
                selected = in.readInt();
                log("setSelected " + selected);
                out.write(0);
                break;
            case 14:
                log("getBegin");
                replyInt(out, begin);
                break;
            case 15:
                begin = in.readInt();
                log("setBegin " + begin);
                out.write(0);
                break;
            case 16:
                log("getEnd");
                replyInt(out, end);
                break;
            case 17:
                end = in.readInt();
                log("setEnd " + end);
                out.write(0);
                break;
            case 8:
                index = in.readInt();
                log("send " + index);
                out.write(inList(index) ? 0 : 2);
                break;
            case 23: {
                final Communication communication = readCommunication(payload(in));
                communications.add(communication);
                log("addCommunication " + communication.getHost());
                replyInt(out, communications.size() - 1);
                break;
            }
            case 18:
                index = in.readInt();
                log("getCommunication " + index);
                if (inList(index)) {
                    final DataWriter w = new ByteArrayDataWriter();
                    writeCommunication(w, communications.get(index));
                    reply(out, w);
                } else {
                    out.write(2);
                }
                break;
            case 19:
            case 21:
                index = in.readInt();
                log((command == 19 ? "getRequestHeaderParameters " : "getResponseHeaderParameters ") + index);
                if (inList(index)) {
                    final Communication c = communications.get(index);
                    final String header = command == 19 ? (c.getRequest() == null ? null : c.getRequest().getHeader())
                            : (c.getResponse() == null ? null : c.getResponse().getHeader());
                    final DataWriter w = new ByteArrayDataWriter();
                    if (header == null) {
                        w.writeInt(-1);
                    } else {
                        final List<String[]> fields = headerFields(header);
                        w.writeInt(fields.size());
                        for (final String[] field : fields) {
                            w.writeString(field[0]);
                            w.writeString(field[1]);
                        }
                    }
                    reply(out, w);
                } else {
                    out.write(2);
                }
                break;
            case 20:
            case 22:
                index = in.readInt();
                log((command == 20 ? "getRequestContentParameters " : "getResponseContentParameters ") + index);
                if (inList(index)) {
                    final Communication c = communications.get(index);
                    final DataWriter w = new ByteArrayDataWriter();
                    if (command == 20 ? c.getRequest() == null : c.getResponse() == null) {
                        w.writeInt(-1);
                    } else {
                        final List<String[]> parameters = new ArrayList<String[]>();
                        if (command == 20) {
                            final String target = target(c);
                            final int query = target.indexOf('?');
                            addParameters(parameters, query < 0 ? null : target.substring(query + 1));
                            addParameters(parameters, text(c.getRequest().getBody(), StandardCharsets.UTF_8));
                        } else {
                            addParameters(parameters, text(c.getResponse().getBody(), StandardCharsets.UTF_8));
                        }
                        writePairs(w, parameters);
                    }
                    reply(out, w);
                } else {
                    out.write(2);
                }
                break;
            case 9:
            case 10: {
                r = payload(in);
                final boolean caseSensitive = r.readBoolean();
                final boolean regularExpression = r.readBoolean();
                final String pattern = r.readString();
                final String replacement = command == 10 ? r.readString() : null;
                final String contentType = r.readString();
                final Charset charset = Charset.forName(r.readString());
                log((command == 9 ? "search " : "replace ") + caseSensitive + " " + regularExpression + " " + pattern
                        + (command == 10 ? " " + replacement : "") + " " + contentType + " " + charset);
                final Pattern compiled = Pattern.compile(regularExpression ? pattern : Pattern.quote(pattern),
                        caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                if (command == 9) {
                    selected = -1;
                }
                for (int i = 0; i < communications.size(); i++) {
                    final Response response = communications.get(i).getResponse();
                    if (response == null || response.getBody() == null || response.getHeader() == null
                            || !response.getHeader().toLowerCase().contains(contentType.toLowerCase())) {
                        continue;
                    }
                    final Matcher matcher = compiled.matcher(text(response.getBody(), charset));
                    if (command == 9 && matcher.find()) {
                        selected = i;
                        break;
                    } else if (command == 10) {
                        response.setBody(matcher.replaceAll(regularExpression ? replacement : Matcher.quoteReplacement(replacement)).getBytes(charset));
                    }
                }
                out.write(0);
                break;
            }
            case 24: {
                final Map<String, List<Integer>> hosts = group(communications, Communication::getHost);
                filters = new ArrayList<String[]>();
                for (final Map.Entry<String, List<Integer>> host : hosts.entrySet()) {
                    filters.add(new String[] {host.getKey(), String.valueOf(host.getValue().size())});
                }
                log("filter " + hosts.size());
                out.write(0);
                break;
            }
            case 25: {
                log("getFilters");
                final DataWriter w = new ByteArrayDataWriter();
                if (filters == null) {
                    w.writeInt(-1);
                } else {
                    writePairs(w, filters);
                }
                reply(out, w);
                break;
            }
            case 41: {
                log("getBrowserUrl");
                final DataWriter w = new ByteArrayDataWriter();
                w.writeString(browserUrl);
                reply(out, w);
                break;
            }
            case 43:
                browserConnect = payload(in).readBoolean();
                log("setBrowserConnect " + browserConnect);
                out.write(0);
                break;
            case 44:
                browserUrl = payload(in).readString();
                log("setBrowserUrl " + browserUrl);
                out.write(0);
                break;
            case 45:
                browserLocation = payload(in).readString();
                log("setBrowserLocation " + browserLocation);
                out.write(0);
                break;
            case 42:
                log("getBrowserImage");
                out.write(1);
                if (!browserConnect || browserUrl.isEmpty()) {
                    out.writeInt(-1);
                } else {
                    final ByteArrayOutputStream png = new ByteArrayOutputStream();
                    ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_ARGB), "png", png);
                    out.writeInt(png.size());
                    png.writeTo(out);
                }
                break;
            case 46: {
                r = payload(in);
                final String url = r.readString();
                final String method = r.readString();
                final byte[] body = readBody(r);
                log("play " + method + " " + url + " " + (body == null ? -1 : body.length));
                final DataWriter w = new ByteArrayDataWriter();
                writeResponse(w, play(url, method, body));
                reply(out, w);
                break;
            }
            case 27: {
                final String path = payload(in).readString();
                log("getRuntimeData " + path);
                final DataWriter w = new ByteArrayDataWriter();
                w.writeInt(communications.size());
                for (final Communication c : communications) {
                    writeCommunication(w, c);
                }
                w.flush();
                try {
                    Files.write(Paths.get(path), w.toByteArray());
                    out.write(0);
                } catch (final IOException | RuntimeException e) {
                    out.write(2);
                }
                break;
            }
            case 28: {
                final String path = payload(in).readString();
                log("setRuntimeData " + path);
                final List<Communication> read = readRuntimeData(path);
                if (read != null) {
                    communications.clear();
                    communications.addAll(read);
                }
                out.write(read == null ? 2 : 0);
                break;
            }
            case 26: {
                r = payload(in);
                final String path = r.readString();
                final short outputLevel = r.readShort();
                final boolean basic = r.readBoolean(), advanced = r.readBoolean(), structure = r.readBoolean();
                final boolean pie = r.readBoolean(), timeline = r.readBoolean();
                log("analyze " + path + " " + outputLevel + " " + basic + " " + advanced + " " + structure + " " + pie + " " + timeline);
                final List<Communication> read = readRuntimeData(path);
                if (read == null) {
                    out.write(2);
                    break;
                }
                if (basic) {
                    buildBasic(read, outputLevel == 0);
                }
                if (advanced) {
                    buildTrees(read);
                }
                if (structure) {
                    buildStructure(read);
                }
                out.write(0);
                break;
            }
            case 30:
                log("getAnalysisBasicSize");
                replyInt(out, basicItems.length);
                break;
            case 29: {
                final String path = payload(in).readString();
                log("getAnalysisBasic " + path);
                final List<String> lines = new ArrayList<String>();
                for (final BasicItem item : basicItems) {
                    lines.add(item.getThreadIndex() + "\t" + item.getBucketIndex() + "\t" + item.getType() + "\t" + item.getDepth()
                            + "\t" + item.getEvent() + "\t" + item.getOwner() + "\t" + item.getRange());
                }
                try {
                    if (lines.isEmpty()) {
                        throw new IOException("no basic items");
                    }
                    Files.write(Paths.get(path), lines, StandardCharsets.UTF_8);
                    out.write(0);
                } catch (final IOException | RuntimeException e) {
                    out.write(2);
                }
                break;
            }
            case 31: {
                final int offset = in.readInt();
                final int length = in.readInt();
                log("getAnalysisBasicItems " + offset + " " + length);
                if (offset < 0 || length < 0 || (long) offset + length > basicItems.length) {
                    out.write(2);
                    break;
                }
                final DataWriter w = new ByteArrayDataWriter();
                w.writeBoolean(shortLayout);
                for (int i = offset; i < offset + length; i++) {
                    final BasicItem item = basicItems[i];
                    if (shortLayout) {
                        w.writeInt(item.getIndex());
                    }
                    w.writeShort(item.getThreadIndex());
                    w.writeInt(item.getBucketIndex());
                    w.writeString(item.getType());
                    if (!shortLayout) {
                        w.writeShort(item.getDepth());
                    }
                    w.writeString(item.getEvent());
                    w.writeInt(item.getOwner());
                    w.writeInt(item.getRange());
                }
                reply(out, w);
                break;
            }
            case 32:
            case 33:
            case 34: {
                final AdvancedItem[] items = command == 32 ? valueItems : command == 33 ? forwardItems : reverseItems;
                log(command == 32 ? "getAnalysisValueItems" : command == 33 ? "getAnalysisForwardItems" : "getAnalysisReverseItems");
                final DataWriter w = new ByteArrayDataWriter();
                writeAdvancedItems(w, items);
                reply(out, w);
                break;
            }
            case 36:
                log("structure");
                buildStructure(communications);
                out.write(0);
                break;
            case 37:
            case 38: {
                log(command == 37 ? "getStructureCodeItems" : "getStructureCallItems");
                final DataWriter w = new ByteArrayDataWriter();
                writeStructureItems(w, command == 37 ? codeItems : callItems);
                reply(out, w);
                break;
            }
            case 39: {
                log("getStructureLocations");
                final DataWriter w = new ByteArrayDataWriter();
                if (locations == null) {
                    w.writeInt(-1);
                } else {
                    w.writeInt(locations.length);
                    for (final String location : locations) {
                        w.writeString(location);
                    }
                }
                reply(out, w);
                break;
            }
            case 40: {
                int answered = 0;
                for (final Communication c : communications) {
                    answered += c.getResponse() == null ? 0 : 1;
                }
                final float coverage = communications.isEmpty() ? 0 : (float) answered / communications.size();
                log("getCoverage " + coverage);
                final DataWriter w = new ByteArrayDataWriter();
                w.writeInt(Float.floatToIntBits(coverage));
                reply(out, w);
                break;
            }
            default:
                log("unknown command " + command);
                out.write(2);
        }
    }

    // ---- wire ----

    private static DataReader payload(final DataInputStream in) throws IOException {
        final int length = in.readInt();
        if (length < 0) {
            throw new EOFException("invalid payload length " + length);
        }
        final byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new ByteArrayDataReader(bytes);
    }

    private static void replyInt(final DataOutputStream out, final int value) throws IOException {
        out.write(1);
        out.writeInt(value);
    }

    private static void reply(final DataOutputStream out, final DataWriter w) throws IOException {
        w.flush();
        final byte[] bytes = w.toByteArray();
        out.write(1);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readBody(final DataReader r) {
        final int size = r.readInt();
        if (size == -1) {
            return null;
        }
        final byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = r.readByte();
        }
        return body;
    }

    private static void writeBody(final DataWriter w, final byte[] body) {
        if (body == null) {
            w.writeInt(-1);
            return;
        }
        w.writeInt(body.length);
        for (final byte b : body) {
            w.writeByte(b);
        }
    }

    /** The layout of addCommunication: host, then a request block and a response block. */
    private static Communication readCommunication(final DataReader r) {
        final String host = r.readString();
        Request request = null;
        if (r.readInt() != -1) {
            final String header = r.readString();
            request = new Request(header, readBody(r));
        }
        return new Communication(host, request, readResponse(r));
    }

    private static Response readResponse(final DataReader r) {
        if (r.readInt() == -1) {
            return null;
        }
        final String header = r.readString();
        return new Response(header, readBody(r));
    }

    private static void writeCommunication(final DataWriter w, final Communication c) {
        w.writeString(c.getHost());
        if (c.getRequest() == null) {
            w.writeInt(-1);
        } else {
            w.writeInt(1);
            w.writeString(c.getRequest().getHeader());
            writeBody(w, c.getRequest().getBody());
        }
        writeResponse(w, c.getResponse());
    }

    private static void writeResponse(final DataWriter w, final Response response) {
        if (response == null) {
            w.writeInt(-1);
        } else {
            w.writeInt(1);
            w.writeString(response.getHeader());
            writeBody(w, response.getBody());
        }
    }

    private static void writePairs(final DataWriter w, final List<String[]> pairs) {
        w.writeInt(pairs.size());
        for (final String[] pair : pairs) {
            for (final String s : pair) {
                if (s == null) {
                    w.writeInt(-1);
                } else {
                    w.writeInt(1);
                    w.writeString(s);
                }
            }
        }
    }

    private static void writeAdvancedItems(final DataWriter w, final AdvancedItem[] items) {
        if (items == null) {
            w.writeInt(-1);
            return;
        }
        w.writeInt(items.length);
        for (final AdvancedItem item : items) {
            w.writeShort(item.getColor());
            w.writeString(item.getText());
            w.writeShort(item.getFilter());
            w.writeInt(item.getIndex());
            writeAdvancedItems(w, item.getChildren());
        }
    }

    private static void writeStructureItems(final DataWriter w, final StructureItem[] items) {
        if (items == null) {
            w.writeInt(-1);
            return;
        }
        w.writeInt(items.length);
        for (final StructureItem item : items) {
            w.writeShort(item.getColor());
            w.writeString(item.getText());
            w.writeInt(item.getCount());
            writeStructureItems(w, item.getChildren());
            final StructureItems block = item.getChildrens();
            if (block == null) {
                w.writeInt(-1);
            } else {
                w.writeInt(1);
                w.writeShort(block.getColor());
                for (final int[] values : new int[][] {block.getIndexes(), block.getCounts()}) {
                    w.writeInt(values.length);
                    for (final int value : values) {
                        w.writeInt(value);
                    }
                }
            }
        }
    }

    // ---- what the commands compute ----

    private boolean inList(final int index) {
        return index >= 0 && index < communications.size();
    }

    private static List<Communication> readRuntimeData(final String path) {
        try {
            final DataReader r = new ByteArrayDataReader(Files.readAllBytes(Paths.get(path)));
            final int count = r.readInt();
            final List<Communication> read = new ArrayList<Communication>();
            for (int i = 0; i < count; i++) {
                read.add(readCommunication(r));
            }
            return read;
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    private static Response play(final String url, final String method, final byte[] body) {
        try {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream o = connection.getOutputStream()) {
                    o.write(body);
                }
            }
            final int code = connection.getResponseCode();
            final List<String> lines = new ArrayList<String>();
            for (int i = 0; connection.getHeaderField(i) != null; i++) {
                final String key = connection.getHeaderFieldKey(i);
                lines.add(key == null ? connection.getHeaderField(i) : key + ": " + connection.getHeaderField(i));
            }
            final InputStream stream = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(String.join("\r\n", lines), stream == null ? null : readAll(stream));
        } catch (final IOException | RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAll(final InputStream stream) throws IOException {
        try (InputStream s = stream) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = s.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toByteArray();
        }
    }

    private void buildBasic(final List<Communication> list, final boolean shortLayout) {
        final List<String> contentTypes = new ArrayList<String>();
        basicItems = new BasicItem[list.size()];
        for (int i = 0; i < list.size(); i++) {
            final Communication c = list.get(i);
            final String contentType = c.getResponse() == null ? null : headerValue(c.getResponse().getHeader(), "Content-Type");
            if (contentType != null && !contentTypes.contains(contentType)) {
                contentTypes.add(contentType);
            }
            basicItems[i] = new BasicItem(i, (short) METHODS.indexOf(words(firstLine(c.getRequest() == null ? null : c.getRequest().getHeader()), 2)[0]),
                    i, url(c), (short) statusCode(c), statusDescription(c), i, contentType == null ? -1 : contentTypes.indexOf(contentType));
        }
        this.shortLayout = shortLayout;
    }

    private void buildTrees(final List<Communication> list) {
        final List<AdvancedItem> values = new ArrayList<AdvancedItem>();
        for (final Map.Entry<String, List<Integer>> host : group(list, Communication::getHost).entrySet()) {
            final List<Integer> members = host.getValue();
            final AdvancedItem item = new AdvancedItem(groupColor(list, members), host.getKey(), (short) members.size(), members.get(0));
            final AdvancedItem[] children = new AdvancedItem[members.size()];
            for (int k = 0; k < children.length; k++) {
                children[k] = leaf(list, members.get(k));
            }
            item.setChildren(children);
            values.add(item);
        }
        valueItems = values.toArray(new AdvancedItem[0]);
        forwardItems = new AdvancedItem[list.size()];
        reverseItems = new AdvancedItem[list.size()];
        for (int i = 0; i < list.size(); i++) {
            final String url = url(list.get(i));
            final String referer = referer(list.get(i));
            final List<AdvancedItem> referring = new ArrayList<AdvancedItem>();
            AdvancedItem referred = null;
            for (int j = 0; j < list.size(); j++) {
                if (url.equals(referer(list.get(j)))) {
                    referring.add(leaf(list, j));
                }
                if (referred == null && url(list.get(j)).equals(referer)) {
                    referred = leaf(list, j);
                }
            }
            forwardItems[i] = leaf(list, i);
            forwardItems[i].setChildren(referring.toArray(new AdvancedItem[0]));
            reverseItems[i] = leaf(list, i);
            reverseItems[i].setChildren(referred == null ? null : new AdvancedItem[] {referred});
        }
    }

    private static AdvancedItem leaf(final List<Communication> list, final int index) {
        final Communication c = list.get(index);
        return new AdvancedItem(color(c), firstLine(c.getRequest() == null ? null : c.getRequest().getHeader()), (short) statusCode(c), index);
    }

    private void buildStructure(final List<Communication> list) {
        final List<StructureItem> code = new ArrayList<StructureItem>();
        for (final Map.Entry<String, List<Integer>> host : group(list, Communication::getHost).entrySet()) {
            final StructureItem item = new StructureItem(groupColor(list, host.getValue()), host.getKey(), host.getValue().size());
            final List<StructureItem> children = new ArrayList<StructureItem>();
            for (final Map.Entry<String, List<Integer>> target : group(list, c -> host.getKey().equals(c.getHost()) ? target(c) : null).entrySet()) {
                final List<Integer> members = target.getValue();
                final short color = groupColor(list, members);
                final StructureItem child = new StructureItem(color, target.getKey(), members.size());
                final int[] indexes = new int[members.size()];
                final int[] sizes = new int[members.size()];
                for (int k = 0; k < indexes.length; k++) {
                    indexes[k] = members.get(k);
                    sizes[k] = bodySize(list.get(indexes[k]));
                }
                child.setChildrens(new StructureItems(color, indexes, sizes));
                children.add(child);
            }
            item.setChildren(children.toArray(new StructureItem[0]));
            code.add(item);
        }
        final List<StructureItem> call = new ArrayList<StructureItem>();
        for (final Map.Entry<String, List<Integer>> referer : group(list, c -> referer(c) == null ? "" : referer(c)).entrySet()) {
            final List<Integer> members = referer.getValue();
            final StructureItem item = new StructureItem(groupColor(list, members), referer.getKey(), members.size());
            final StructureItem[] children = new StructureItem[members.size()];
            for (int k = 0; k < children.length; k++) {
                final Communication c = list.get(members.get(k));
                children[k] = new StructureItem(color(c), url(c), 1);
                children[k].setChildrens(new StructureItems(color(c), new int[] {members.get(k)}, new int[] {bodySize(c)}));
            }
            item.setChildren(children);
            call.add(item);
        }
        final LinkedHashSet<String> urls = new LinkedHashSet<String>();
        for (final Communication c : list) {
            urls.add(url(c));
        }
        codeItems = code.toArray(new StructureItem[0]);
        callItems = call.toArray(new StructureItem[0]);
        locations = urls.toArray(new String[0]);
    }

    /** Indexes of the list grouped by key, in order of first appearance; a null key is left out. */
    private static Map<String, List<Integer>> group(final List<Communication> list, final Function<Communication, String> key) {
        final Map<String, List<Integer>> groups = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < list.size(); i++) {
            final String k = key.apply(list.get(i));
            if (k != null) {
                groups.computeIfAbsent(k, x -> new ArrayList<Integer>()).add(i);
            }
        }
        return groups;
    }

    private static short groupColor(final List<Communication> list, final List<Integer> members) {
        short color = Color.NONE;
        for (final int i : members) {
            color = Color.merge(color, color(list.get(i)));
        }
        return color;
    }

    private static short color(final Communication c) {
        switch (statusCode(c) / 100) {
            case 2: return Color.GREEN;
            case 3: return Color.ORANGE;
            case 4:
            case 5: return Color.RED;
            default: return Color.NONE;
        }
    }

    private static int bodySize(final Communication c) {
        return c.getResponse() == null || c.getResponse().getBody() == null ? 0 : c.getResponse().getBody().length;
    }

    private static String firstLine(final String header) {
        return header == null ? "" : header.split("\r?\n", 2)[0];
    }

    /** The first n space-separated words of a line, "" where the line has fewer. */
    private static String[] words(final String line, final int n) {
        final String[] words = Arrays.copyOf(line.split(" ", n), n);
        for (int i = 0; i < n; i++) {
            words[i] = words[i] == null ? "" : words[i];
        }
        return words;
    }

    private static String target(final Communication c) {
        return words(firstLine(c.getRequest() == null ? null : c.getRequest().getHeader()), 3)[1];
    }

    private static String url(final Communication c) {
        return "http://" + c.getHost() + target(c);
    }

    private static String referer(final Communication c) {
        return c.getRequest() == null ? null : headerValue(c.getRequest().getHeader(), "Referer");
    }

    private static int statusCode(final Communication c) {
        try {
            return c.getResponse() == null ? 0 : Integer.parseInt(words(firstLine(c.getResponse().getHeader()), 3)[1]);
        } catch (final NumberFormatException e) {
            return 0;
        }
    }

    private static String statusDescription(final Communication c) {
        return c.getResponse() == null ? "" : words(firstLine(c.getResponse().getHeader()), 3)[2];
    }

    /** Name and value of each header line after the first, split at the first ':' and trimmed. */
    private static List<String[]> headerFields(final String header) {
        final List<String[]> fields = new ArrayList<String[]>();
        final String[] lines = header == null ? new String[0] : header.split("\r?\n");
        for (int i = 1; i < lines.length; i++) {
            final int colon = lines[i].indexOf(':');
            if (colon >= 0) {
                fields.add(new String[] {lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
            }
        }
        return fields;
    }

    private static String headerValue(final String header, final String name) {
        for (final String[] field : headerFields(header)) {
            if (field[0].equalsIgnoreCase(name)) {
                return field[1];
            }
        }
        return null;
    }

    private static String text(final byte[] body, final Charset charset) {
        return body == null ? null : new String(body, charset);
    }

    /** Splits on '&', then at the first '='; no '=' gives a null value and an empty name a null name. */
    private static void addParameters(final List<String[]> parameters, final String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (final String piece : text.split("&")) {
            if (piece.isEmpty()) {
                continue;
            }
            final int equals = piece.indexOf('=');
            final String name = equals < 0 ? piece : piece.substring(0, equals);
            parameters.add(new String[] {name.isEmpty() ? null : name, equals < 0 ? null : piece.substring(equals + 1)});
        }
    }
}
