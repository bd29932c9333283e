package garritra.com.osiris.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import garritra.com.osiris.R;

/**
 * An AutoCompleteTextView that loads its typeface from an asset named by the first attribute in
 * R.styleable.XTIPTypeface.
 */
public class XTiPAutocompleteTextView extends AppCompatAutoCompleteTextView{
	
	public XTiPAutocompleteTextView( Context context,
			AttributeSet attrs) {
		super(context, attrs);
       applyFontAttributes(context, attrs);
	}
	
	private void applyFontAttributes(Context context, AttributeSet attrs) {

        // Styleable attributes holding the typeface asset name.
        int[] attrSet = R.styleable.XTIPTypeface;
        int idForTypeface = R.styleable.XTIPTypeface_typeface;
        // Index 0 refers to the first entry of attrSet. getString gives null when the layout omits
        // the attribute.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, attrSet);
       
        // Get typeface's name from styledAttrs.
        String typefaceName = styledAttrs.getString(idForTypeface);
        
        // Set the Typeface if available.
        loadTypeface(context, typefaceName);        
        
        // Recycled only after reading, since values must not be read once it is recycled.
        styledAttrs.recycle();	
    }
    public boolean loadTypeface(Context context, String typefaceName){    
        Typeface newTypeface = null;
        // Any exception, such as an asset that is not found, leaves the existing typeface in place
        // and returns false.
        try {
            newTypeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
        } catch( Exception e ){return false;}
        
        setTypeface(newTypeface);
        return true;
    }

}
