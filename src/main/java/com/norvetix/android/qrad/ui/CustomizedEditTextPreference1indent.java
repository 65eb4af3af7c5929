/*
 * EditTextPreference that binds to a one-indent row layout holding a separate view for the current
 * value. onBindViewHolder caches the title and value views, copies the stored text into the value
 * view, and tints that view's background from the title's text colours. setText keeps the value
 * view in step once the row has been bound.
 */
package com.norvetix.android.qrad.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.norvetix.android.qrad.R;

public class CustomizedEditTextPreference1indent extends EditTextPreference
{
    private static final String logTag = CustomizedEditTextPreference1indent.class.getSimpleName() + " ";

    public CustomizedEditTextPreference1indent(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.editTextPreferenceStyle);
    }


    public CustomizedEditTextPreference1indent(Context context, AttributeSet attrs, int defStyle)
    {
        this(context, attrs, defStyle, 0);
    }


    /**
     * Every constructor ends here, so each instance uses the layout that holds textViewShowValue.
     */
    public CustomizedEditTextPreference1indent(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    { super(context, attrs, defStyle, defStyleRes);
      setLayoutResource(R.layout.preference_item_edittext_with_value__1indent);
    }

    private TextView _tvTitle;
    private TextView _tvValue;


    /**
     * Reads both cached views, so it runs only from onBindViewHolder after they are looked up. On
     * API 21 and up, the title's colour states get alpha 31, which is 31/255, about 12%; older
     * devices get fixed 12% black. A background that is not a GradientDrawable is left untouched.
     */
    private void applyBackgroundTint()
    {
        ColorStateList colorList;

        colorList = _tvTitle.getTextColors();
        if (_tvValue.getBackground() instanceof GradientDrawable)
        {
            GradientDrawable gradientDrawable = (GradientDrawable) _tvValue.getBackground();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP /* Android 5 */)
            {   gradientDrawable.setColor(colorList.withAlpha(31 /* 255 *.12 fraction */));
            }
            else
            {   gradientDrawable.setColor(0x1f000000);  // Hard-coded to be 12% black
            }
        }  // if (_tvValue.getBackground() instanceof GradientDrawable)
    }


	@Override
	public void onBindViewHolder(PreferenceViewHolder holder)
	{   super.onBindViewHolder(holder);


		_tvTitle = (TextView) holder.findViewById(android.R.id.title);
		_tvValue = (TextView) holder.findViewById(R.id.textViewShowValue);
		if (_tvValue != null)
		{   _tvValue.setText(getText());
		}
		applyBackgroundTint();
	}  // public void onBindViewHolder(PreferenceViewHolder holder)


	/**
	 * Sets the text and mirrors it in the value view
	 */
	@Override
	public void setText(String query)
	{   super.setText(query);
		// Before the first bind, the value view is null and only the stored text changes; the next
		// bind copies it in.
		if (_tvValue != null)
		{   _tvValue.setText(getText());
		}
	} // public void setText(String query)

}  // public class CustomizedEditTextPreference1indent extends EditTextPreference
