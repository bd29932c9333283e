package garritra.com.osiris.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import garritra.com.osiris.R;

/**
 * A TextView whose typeface is loaded from an asset named by the first attribute in
 * R.styleable.XTIPTypeface.
 */
public class XTIPCustomtextviews extends AppCompatTextView{

	private long delayMillis = 500; 

	public XTIPCustomtextviews(Context context, AttributeSet attrs) {
		super(context, attrs);   
		applyFontAttributes(context, attrs);
	}

	private void applyFontAttributes(Context context, AttributeSet attrs) {

		// Styleable attributes holding the typeface asset name.
		int[] 	 attrSet = R.styleable.XTIPTypeface;
		int idForTypeface = R.styleable.XTIPTypeface_typeface;
		// Index 0 maps to the first entry of attrSet. The result is null when the attribute is
		// absent.
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, attrSet);
		// Get typeface's name from styledAttrs.
		String typefaceName = styledAttrs.getString(idForTypeface);

		// Set the Typeface if available.
		loadTypeface(context, typefaceName);        

		// Recycled only after the name has been read.
		styledAttrs.recycle();	
	}
	public boolean loadTypeface(Context context, String typefaceName){    
		Typeface newTypeface = null;
		// On any exception, such as a missing asset, the typeface stays unchanged and false is
		// returned.
		try {
			newTypeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
		} catch( Exception e ){return false;}

		setTypeface(newTypeface);
		return true;

	}


}
