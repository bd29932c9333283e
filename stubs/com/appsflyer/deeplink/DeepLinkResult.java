// Stand-in for the attribution SDK's deep link lookup result.
package com.appsflyer.deeplink;

public class DeepLinkResult {

    public enum Status { FOUND, NOT_FOUND, ERROR }

    public enum Error { }

    private Status status;
    private Error error;
    private DeepLink deepLink;

    public Status getStatus() {
        return status;
    }

    public Error getError() {
        return error;
    }

    public DeepLink getDeepLink() {
        return deepLink;
    }
}
