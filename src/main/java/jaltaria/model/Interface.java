package jaltaria.model;

import java.net.InetAddress;

/**
 * A network endpoint. The no-argument constructor leaves the address null and the port 0 until the
 * setters run.
 */
public class Interface {

    private InetAddress address;
    private int port;

    public Interface() { }

    public Interface(final InetAddress address, final int port) {
        this.address = address;
        this.port = port;
    }

    public InetAddress getAddress() {
        return address;
    }

    public void setAddress(final InetAddress address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

}
