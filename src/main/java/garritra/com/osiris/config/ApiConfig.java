package garritra.com.osiris.config;

/**
 * Server addresses and API paths. apiBaseUrl is a setting: the system property
 * osiris.apiBaseUrl overrides the default, and it always ends with "/".
 */
public class ApiConfig {

    public static String apiBaseUrl = System.getProperty("osiris.apiBaseUrl", "https://api.example.com/");
    public static String apiKey = "osiris-android";

    // Each path is followed by its query parameters, see the callers
    public static String configPath = "config?";
    public static String cmsMenuPath = "cms/menu?";
    public static String registerDevicePath = "device/register";
    public static String loginPath = "login?";
    public static String tokenLoginPath = "login/token?";
    public static String forgotPasswordPath = "password/forgot?";
    public static String sessionValidatePath = "session/validate?";

    // Host names of the site, without scheme
    public static final String WEB_HOST = "www.example.com";
    public static final String SECONDARY_HOST = "m.example.com";

    // The site's origin, stored as the base URL the dashboard opens
    public static String originHost = "https://" + WEB_HOST;
}
