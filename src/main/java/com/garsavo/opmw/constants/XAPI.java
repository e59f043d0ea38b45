package com.garsavo.opmw.constants;

/**
 * One stored xAPI request (a row of the xapi table): who sent it, when, to which url, its body,
 * query string, content type, method, xAPI version header and the statement or state uuid.
 * id is -1 until the row is saved.
 */
public class XAPI {
    private int id;
    private int userId;
    private String timestamp;
    private String url;
    private String json;
    private String querystring;
    private String type;
    private String method;
    private String header;
    private String uuid;

    public XAPI(int id, int userId, String timestamp, String url, String json, String querystring, String type, String method, String header, String uuid) {
        this.id = id;
        this.userId = userId;
        this.timestamp = timestamp;
        this.url = url;
        this.json = json;
        this.querystring = querystring;
        this.type = type;
        this.method = method;
        this.header = header;
        this.uuid = uuid;
    }

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getJson() {
        return json;
    }

    public String getQuerystring() {
        return querystring;
    }

    public String getType() {
        return type;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader() {
        return header;
    }

    public String getUuid() {
        return uuid;
    }
}
