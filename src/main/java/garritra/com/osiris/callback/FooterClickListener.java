package garritra.com.osiris.callback;

/**
 * Tap on a footer link: the row position and the link it carries.
 */
public interface FooterClickListener {

    void onItemClick(int position, String link);
}
