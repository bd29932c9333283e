// Stand-in for the marketing push SDK. It is always ready and keeps the profile id set through
// identity; nothing is sent anywhere.
package com.salesforce.marketingcloud.sfmcsdk;

public class SFMCSdk {

    private static final SFMCSdk instance = new SFMCSdk();

    public final Identity identity = new Identity();

    public static void requestSdk(SFMCSdkReadyListener listener) {
        listener.ready(instance);
    }

    public static class Identity {

        String profileId;

        public void setProfileId(String profileId) {
            this.profileId = profileId;
        }
    }
}
