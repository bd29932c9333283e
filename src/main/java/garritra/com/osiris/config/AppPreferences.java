/*
 * Keeps the app's settings, device details, session tokens and account figures in one private
 * SharedPreferences file, each value under its own key with a typed setter and, for most, a
 * getter. Every instance opened on any Context reads and writes the same file, so a value set
 * through one instance is visible through another at once. Setters apply in the background; string
 * getters fall back to "" and boolean getters to false, except shouldShowFingerprintInfo, which
 * falls back to true.
 */
package garritra.com.osiris.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings and session values, one SharedPreferences key each. String values
 * read as "" until they are set.
 */
public class AppPreferences {

    /**
     * Backing store for every accessor; opened once in the constructor and never replaced.
     */
    private SharedPreferences preferences;

    public AppPreferences(Context context) {
        // The file name and MODE_PRIVATE fix where all values live; renaming the file would start
        // every user from the defaults, since values under the old name are no longer read.
        preferences = context.getSharedPreferences("OsirisPreferences", Context.MODE_PRIVATE);
    }

    /**
     * Writes any boolean key; putting a boolean under a key that holds a string, such as
     * languageChange, makes that string's getter throw ClassCastException.
     */
    public void setBoolean(String key, boolean value) {
        // apply updates the in-memory values before returning and saves to disk later, so a get
        // right after already sees the new value even if the disk write has not finished.
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Waits until the device details just stored are written to disk, instead of leaving that to
     * the background write of apply.
     */
    public void refreshDeviceInfo() {
        preferences.edit().commit();
    }

    public void setApiStaticDomain(String value) {
        preferences.edit().putString("apiStaticDomain", value).apply();
    }

    public String getApiStaticDomain() {
        return preferences.getString("apiStaticDomain", "");
    }

    public void setBaseUrl(String value) {
        preferences.edit().putString("baseUrl", value).apply();
    }

    public String getBaseUrl() {
        // The dashboard's URL check uses this: while it is non-empty it alone decides which pages
        // count as the site's main pages, and "" switches the check to comparing hosts.
        return preferences.getString("baseUrl", "");
    }

    public void setClientStartingUrl(String value) {
        preferences.edit().putString("clientStartingUrl", value).apply();
    }

    public void setOriginHeaderFile(String value) {
        preferences.edit().putString("originHeaderFile", value).apply();
    }

    public void setAndroidCurrentVersion(String value) {
        preferences.edit().putString("androidCurrentVersion", value).apply();
    }

    public void setAndroidMinVersion(String value) {
        preferences.edit().putString("androidMinVersion", value).apply();
    }

    public void setAndroidCurrentDownloadUrl(String value) {
        preferences.edit().putString("androidCurrentDownloadUrl", value).apply();
    }

    public void setCmsLoggedInMenuId(String value) {
        preferences.edit().putString("cmsLoggedInMenuId", value).apply();
    }

    public String getCmsLoggedInMenuId() {
        return preferences.getString("cmsLoggedInMenuId", "");
    }

    public void setCmsLoggedOutMenuId(String value) {
        preferences.edit().putString("cmsLoggedOutMenuId", value).apply();
    }

    public String getCmsLoggedOutMenuId() {
        return preferences.getString("cmsLoggedOutMenuId", "");
    }

    public void setVersionName(String value) {
        preferences.edit().putString("versionName", value).apply();
    }

    public String getVersionName() {
        return preferences.getString("versionName", "");
    }

    /**
     * Holds a language code such as "de" or "en", as the first-launch language dialog and the
     * language spinner store it.
     */
    public void setLanguageId(String value) {
        preferences.edit().putString("languageId", value).apply();
    }

    public String getLanguageId() {
        return preferences.getString("languageId", "");
    }

    /**
     * The key is languageChange, not languageChanged, and the value is text, the strings "true"
     * and "false", not a boolean.
     */
    public void setLanguageChanged(String value) {
        preferences.edit().putString("languageChange", value).apply();
    }

    public String getLanguageChanged() {
        return preferences.getString("languageChange", "");
    }

    public void setDeviceId(String value) {
        preferences.edit().putString("deviceId", value).apply();
    }

    public String getDeviceId() {
        return preferences.getString("deviceId", "");
    }

    public void setDeviceType(String value) {
        preferences.edit().putString("deviceType", value).apply();
    }

    public String getDeviceType() {
        return preferences.getString("deviceType", "");
    }

    public void setDeviceToken(String value) {
        preferences.edit().putString("deviceToken", value).apply();
    }

    public String getDeviceToken() {
        return preferences.getString("deviceToken", "");
    }

    public void setScreenSizePortrait(String value) {
        preferences.edit().putString("screenSizePortrait", value).apply();
    }

    public void setScreenSizeLandscape(String value) {
        preferences.edit().putString("screenSizeLandscape", value).apply();
    }

    /**
     * Each setter applies its own edit, so a group of values such as the temporary and login
     * session tokens is never saved as one change; a reader on another thread can see one updated
     * before the other.
     */
    public void setTempSessionToken(String value) {
        preferences.edit().putString("tempSessionToken", value).apply();
    }

    public String getTempSessionToken() {
        return preferences.getString("tempSessionToken", "");
    }

    public void setTempSessionTokenDuringLogin(String value) {
        preferences.edit().putString("tempSessionTokenDuringLogin", value).apply();
    }

    public void setLoginSessionToken(String value) {
        preferences.edit().putString("loginSessionToken", value).apply();
    }

    public String getLoginSessionToken() {
        return preferences.getString("loginSessionToken", "");
    }

    public void setSessionId(String value) {
        preferences.edit().putString("sessionId", value).apply();
    }

    public String getSessionId() {
        return preferences.getString("sessionId", "");
    }

    /**
     * The whole login response as JSON text; the dashboard's user-data updates rewrite its
     * userData object, for example its firstname.
     */
    public void setLoginResponse(String value) {
        preferences.edit().putString("loginResponse", value).apply();
    }

    public String getLoginResponse() {
        return preferences.getString("loginResponse", "");
    }

    public void setUserId(String value) {
        preferences.edit().putString("userId", value).apply();
    }

    public String getUserId() {
        return preferences.getString("userId", "");
    }

    public void setLastUserLoggedInId(String value) {
        preferences.edit().putString("lastUserLoggedInId", value).apply();
    }

    public String getLastUserLoggedInId() {
        return preferences.getString("lastUserLoggedInId", "");
    }

    public void setFirstName(String value) {
        preferences.edit().putString("firstName", value).apply();
    }

    public String getFirstName() {
        return preferences.getString("firstName", "");
    }

    public void setCurrency(String value) {
        preferences.edit().putString("currency", value).apply();
    }

    public String getCurrency() {
        return preferences.getString("currency", "");
    }

    /**
     * Balance, deposit, withdraw and bet figures stay as the text received; nothing here parses or
     * formats them.
     */
    public void setAccountBalance(String value) {
        preferences.edit().putString("accountBalance", value).apply();
    }

    public String getAccountBalance() {
        return preferences.getString("accountBalance", "");
    }

    public void setLastDeposit(String value) {
        preferences.edit().putString("lastDeposit", value).apply();
    }

    public String getLastDeposit() {
        return preferences.getString("lastDeposit", "");
    }

    public void setLastWithdraw(String value) {
        preferences.edit().putString("lastWithdraw", value).apply();
    }

    public String getLastWithdraw() {
        return preferences.getString("lastWithdraw", "");
    }

    public void setOpenBets(String value) {
        preferences.edit().putString("openBets", value).apply();
    }

    public String getOpenBets() {
        return preferences.getString("openBets", "");
    }

    public void setBetCount(String value) {
        preferences.edit().putString("betCount", value).apply();
    }

    public String getBetCount() {
        return preferences.getString("betCount", "");
    }

    /**
     * Goes through setBoolean, so it is applied in the background like every other flag.
     */
    public void setLoggedIn(boolean value) {
        setBoolean("loggedIn", value);
    }

    public boolean isLoggedIn() {
        // False on a fresh install, and again after the page reports the session invalid and the
        // dashboard clears it.
        return preferences.getBoolean("loggedIn", false);
    }

    public void setUserInstallAppFirstTimeLangPopup(boolean value) {
        setBoolean("userInstallAppFirstTimeLangPopup", value);
    }

    // True when the device language matched none of the app's, so the language dialog is due
    public boolean isFirstLaunch() {
        // Reads the key setUserInstallAppFirstTimeLangPopup writes; while it was never set, the
        // answer is false and no language dialog is due.
        return preferences.getBoolean("userInstallAppFirstTimeLangPopup", false);
    }

    public void setScannerOpen(boolean value) {
        setBoolean("scannerOpen", value);
    }

    // True once the scanner has been closed, so the dashboard does not prompt for a fingerprint
    public boolean isFingerprintDismissed() {
        // Reads scannerOpen, the key setScannerOpen writes; the method name and the key differ, so
        // a rename must keep the key string.
        return preferences.getBoolean("scannerOpen", false);
    }

    public void setFromBackground(boolean value) {
        setBoolean("fromBackground", value);
    }

    public void setSoundEffectEnabled(boolean value) {
        setBoolean("soundEffectEnabled", value);
    }

    public boolean isSoundEffectEnabled() {
        return preferences.getBoolean("soundEffectEnabled", false);
    }

    public void setHardwarePresent(boolean value) {
        setBoolean("hardwarePresent", value);
    }

    public boolean isFingerprintAvailable() {
        // Reads hardwarePresent, written by setHardwarePresent; this class never combines it with
        // fingerprintEnrolled or fingerprintEnabled.
        return preferences.getBoolean("hardwarePresent", false);
    }

    public void setFingerprintEnrolled(boolean value) {
        setBoolean("fingerprintEnrolled", value);
    }

    public boolean isFingerprintEnrolled() {
        return preferences.getBoolean("fingerprintEnrolled", false);
    }

    public void setKeyguardSecure(boolean value) {
        setBoolean("keyguardSecure", value);
    }

    public void setFingerprintEnabled(boolean value) {
        setBoolean("fingerprintEnabled", value);
    }

    public boolean isFingerprintEnabled() {
        // A key of its own, independent of hardwarePresent and fingerprintEnrolled; callers must
        // combine them if both matter.
        return preferences.getBoolean("fingerprintEnabled", false);
    }

    public void setLastUserFingerprintStatus(boolean value) {
        setBoolean("lastUserFingerprintStatus", value);
    }

    public boolean getLastUserFingerprintStatus() {
        return preferences.getBoolean("lastUserFingerprintStatus", false);
    }

    public void setShowFingerprintInfo(boolean value) {
        setBoolean("showFingerprintInfo", value);
    }

    // True until the fingerprint info dialog has been shown once
    public boolean shouldShowFingerprintInfo() {
        // The only boolean getter that falls back to true, so clearing the file brings the info
        // dialog back.
        return preferences.getBoolean("showFingerprintInfo", true);
    }
}
