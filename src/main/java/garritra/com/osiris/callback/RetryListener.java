package garritra.com.osiris.callback;

/**
 * A single no-argument callback that its holder calls to ask for a retry.
 */
public interface RetryListener {

    void onRetry();
}
