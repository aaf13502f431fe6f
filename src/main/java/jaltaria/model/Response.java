package jaltaria.model;

public class Response {

    private String header;
    private byte[] body;

    /**
     * The body array is stored by reference, not copied, so later changes to it show here.
     */
    public Response(String header, byte[] body) {
        this.header = header;
        this.body = body;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

}
