// Stand-in for the Facebook library's logging behaviours, which no registry here serves.
package com.facebook;

public enum u {
    APP_EVENTS,
    CACHE,
    DEVELOPER_ERRORS,
    GRAPH_API_DEBUG_INFO,
    GRAPH_API_DEBUG_WARNING,
    INCLUDE_ACCESS_TOKENS,
    INCLUDE_RAW_RESPONSES,
    REQUESTS
}
