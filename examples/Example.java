/*
 * Runs one session against the host named by the first two arguments. The processor is pointed at
 * that address and port, then opened and given a project and two communications. It prints the
 * second communication, its request content parameters and the per-host filter counts, then shuts
 * down the project, the connection and the processor in reverse order of setup.
 */
import jaltaria.model.Communication;
import jaltaria.model.Interface;
import jaltaria.model.NameValue;
import jaltaria.model.Request;
import jaltaria.model.Response;
import jaltaria.processor.InterfaceProcessorClass;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/**
 * Run after the build: java -cp target/classes examples/Example.java HOST PORT
 */
public class Example {

    public static void main(final String[] args) throws Exception {
        InterfaceProcessorClass processor = new InterfaceProcessorClass();
        // args[0] is resolved as a host name and args[1] is parsed as the port, so a missing or
        // non-numeric argument ends the run with an exception before anything is sent.
        processor.initialize(new Interface(InetAddress.getByName(args[0]), Integer.parseInt(args[1])));
        processor.open();
        processor.openProject("example-project");

        processor.addCommunication(new Communication("example.test",
                new Request("GET /index.html HTTP/1.1\r\nHost: example.test", null),
                new Response("HTTP/1.1 200 OK\r\nContent-Type: text/html", "<p>hello</p>".getBytes(StandardCharsets.UTF_8))));
        // The index that addCommunication returns is kept, so the lookups below address this POST
        // by the position the host gave it.
        int index = processor.addCommunication(new Communication("example.test",
                new Request("POST /login?next=home HTTP/1.1\r\nContent-Type: application/x-www-form-urlencoded",
                        "user=alice&remember".getBytes(StandardCharsets.UTF_8)),
                new Response("HTTP/1.1 302 Found\r\nLocation: /home", null)));
        System.out.println("size: " + processor.getSize());

        Communication communication = processor.getCommunication(index);
        System.out.println("communication " + index + ": " + communication.getHost() + " | "
                + communication.getRequest().getHeader().split("\r\n")[0] + " | "
                + communication.getResponse().getHeader().split("\r\n")[0]);
        for (NameValue parameter : processor.getRequestContentParameters(index)) {
            System.out.println("  parameter " + parameter.getName() + " = " + parameter.getValue());
        }

        // filter runs first so that getFilters has per-host counts to return.
        processor.filter();
        for (NameValue filter : processor.getFilters()) {
            System.out.println("filter " + filter.getName() + ": " + filter.getValue());
        }

        processor.closeProject();
        processor.close();
        processor.destroy();
    }

}
