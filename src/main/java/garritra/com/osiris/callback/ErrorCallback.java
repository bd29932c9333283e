package garritra.com.osiris.callback;

/**
 * Tap on a footer link: the row position and the link it carries.
 */
public interface ErrorCallback {

    void onError(int position, String link);
}
