package com.yolanda.nohttp;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for NoHttp's Headers type (the app only names it): the response header fields.
 */
public class Headers extends LinkedHashMap<String, List<String>> {
    public Headers() {
    }

    public Headers(Map<String, List<String>> fields) {
        for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
            if (entry.getKey() != null) {
                put(entry.getKey(), entry.getValue());
            }
        }
    }
}
