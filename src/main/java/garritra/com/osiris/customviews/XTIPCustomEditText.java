package garritra.com.osiris.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import garritra.com.osiris.R;

/**
 * An EditText whose typeface comes from an asset named by the first attribute in
 * R.styleable.XTIPTypeface.
 */
public class XTIPCustomEditText extends AppCompatEditText{
	public XTIPCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);   
       applyFontAttributes(context, attrs);
    }

    private void applyFontAttributes(Context context, AttributeSet attrs) {

        // Styleable attributes holding the typeface asset name.
        int[] attrSet = R.styleable.XTIPTypeface;
        int idForTypeface = R.styleable.XTIPTypeface_typeface;
        // Index 0 is the first entry of attrSet. getString returns null when the layout does not
        // set it.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, attrSet);
        // Get typeface's name from styledAttrs.
        String typefaceName = styledAttrs.getString(idForTypeface);
        
        // Set the Typeface if available.
        loadTypeface(context, typefaceName);
        
        // Recycled only after the name has been read. A recycled TypedArray must not be read.
        styledAttrs.recycle();	
    }
    public boolean loadTypeface(Context context, String typefaceName){    
        Typeface newTypeface = null;
        // Any exception, such as a missing asset, keeps the current typeface and returns false.
        try {
            newTypeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
        } catch( Exception e ){return false;}
        
        setTypeface(newTypeface);
        return true;
        
    }
        
  
}
