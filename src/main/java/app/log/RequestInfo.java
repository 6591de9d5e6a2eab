package app.log;

/**
 * One HTTP request: its url, method and body (null for none).
 */
public class RequestInfo {
    private final String url;
    private final String method;
    private final String body;

    public RequestInfo(String url, String method, String body) {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public String getBody() {
        return body;
    }
}
