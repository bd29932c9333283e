package garritra.com.osiris;

/**
 * Attribute sets read by the custom views with obtainStyledAttributes.
 */
public class StyleableIds {

    // The asset name of the typeface, e.g. "fonts/oswaldbold.otf"
    public static final int[] typefaceAttrs = { R.attr.typeface };
}
