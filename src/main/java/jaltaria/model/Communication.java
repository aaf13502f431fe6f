package jaltaria.model;

/**
 * Pairs a host with one request and its response. All three values are set only in the
 * constructor.
 */
public class Communication {

    private String host;
    private Request request;
    private Response response;

    public Communication(String host, Request request, Response response) {
        this.host = host;
        this.request = request;
        this.response = response;
    }

    public String getHost() {
        return host;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

}
