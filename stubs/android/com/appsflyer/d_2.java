// Stand-in for the AppsFlyer library's conversion listener, which no registry here serves.
package com.appsflyer;

import java.util.Map;

public interface d_2 {
    void onInstallConversionDataLoaded(Map<String, String> conversionData);

    void onInstallConversionFailure(String errorMessage);

    void onAppOpenAttribution(Map<String, String> conversionData);
}
