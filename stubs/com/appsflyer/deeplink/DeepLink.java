// Stand-in for the attribution SDK's deep link data.
package com.appsflyer.deeplink;

public class DeepLink {

    private Boolean deferred = false;
    private String deepLinkValue;

    public Boolean isDeferred() {
        return deferred;
    }

    public String getDeepLinkValue() {
        return deepLinkValue;
    }
}
