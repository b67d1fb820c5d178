// Stand-in for the Tune library's event, which no registry here serves: it keeps what is set on
// it under readable names, so the logged event shows it.
package com.tune;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class f {
    private final String eventName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public f(String eventName) {
        this.eventName = eventName;
    }

    private f set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public f a(double revenue) { return set("revenue", revenue); }
    public f a(String currencyCode) { return set("currencyCode", currencyCode); }
    public f a(List<g> items) { return set("items", items); }
    public f a(int level) { return set("level", level); }
    public f a(Date date1) { return set("date1", date1.getTime()); }
    public f a(String receiptData, String receiptSignature) { set("receiptData", receiptData); return set("receiptSignature", receiptSignature); }
    public f a(String key, Date value) { return set(key, value.getTime()); }
    public f b(double rating) { return set("rating", rating); }
    public f b(int quantity) { return set("quantity", quantity); }
    public f b(String refId) { return set("refId", refId); }
    public f b(Date date2) { return set("date2", date2.getTime()); }
    public f b(String key, String value) { return set(key, value); }
    public f c(String contentType) { return set("contentType", contentType); }
    public f d(String contentId) { return set("contentId", contentId); }
    public f e(String searchString) { return set("searchString", searchString); }
    public f f(String attribute1) { return set("attribute1", attribute1); }
    public f g(String attribute2) { return set("attribute2", attribute2); }
    public f h(String attribute3) { return set("attribute3", attribute3); }
    public f i(String attribute4) { return set("attribute4", attribute4); }
    public f j(String attribute5) { return set("attribute5", attribute5); }

    @Override
    public String toString() {
        return eventName + " " + values;
    }
}
