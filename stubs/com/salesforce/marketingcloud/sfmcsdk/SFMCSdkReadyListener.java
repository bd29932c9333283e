// Stand-in for the marketing push SDK's ready listener.
package com.salesforce.marketingcloud.sfmcsdk;

public interface SFMCSdkReadyListener {

    void ready(SFMCSdk sdk);
}
