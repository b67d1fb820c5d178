// Stand-in for the Tune library's deep-link listener, which no registry here serves.
package com.tune;

public interface c_2 {
    void didReceiveDeeplink(String deeplink);

    void didFailDeeplink(String error);
}
