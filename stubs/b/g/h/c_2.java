// Stand-in for the locale list of a Configuration: hands on to androidx core's
// ConfigurationCompat.getLocales and LocaleListCompat.get.
package b.g.h;

import android.content.res.Configuration;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;

import java.util.Locale;

public class c_2 {

    private final LocaleListCompat locales;

    private c_2(LocaleListCompat locales) {
        this.locales = locales;
    }

    public static c_2 a(Configuration configuration) {
        return new c_2(ConfigurationCompat.getLocales(configuration));
    }

    public Locale c(int index) {
        return locales.get(index);
    }
}
