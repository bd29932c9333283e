package garritra.com.osiris.callback;

public interface RetryCallback {

    void onRetry();
}
