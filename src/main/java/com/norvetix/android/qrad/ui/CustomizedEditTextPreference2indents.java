/*
 * Same behaviour as the one-indent preference, bound to a two-indent row layout. onBindViewHolder
 * caches the title and value views, shows the stored text in the value view, and tints its
 * background. setText mirrors later changes once the row is bound.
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

public class CustomizedEditTextPreference2indents extends EditTextPreference
{
	private static final String logTag = CustomizedEditTextPreference2indents.class.getSimpleName() + " ";

	public CustomizedEditTextPreference2indents(Context context)
	{   this(context, null);
	}

	public CustomizedEditTextPreference2indents(Context context, AttributeSet attrs)
	{   this(context, attrs, R.attr.editTextPreferenceStyle);
	}


	public CustomizedEditTextPreference2indents(Context context, AttributeSet attrs, int defStyle)
	{   this(context, attrs, defStyle, 0);
	}


	/**
	 * Every constructor, including the one taking only a context, chains here to set the
	 * two-indent layout.
	 */
	public CustomizedEditTextPreference2indents(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{   super(context, attrs, defStyle, defStyleRes);
		setLayoutResource(R.layout.preference_item_edittext_with_value__2indents);
	}

	private TextView _tvTitle;
	private TextView _tvValue;

	/**
	 * Relies on onBindViewHolder having found both views first. The value background takes the
	 * title colours at alpha 31 (about 12%) on API 21 and up, or fixed 12% black on older devices,
	 * and only when it is a GradientDrawable.
	 */
	private void applyBackgroundTint()
	{
		ColorStateList colorList = _tvTitle.getTextColors();
		if (_tvValue.getBackground() instanceof GradientDrawable)
		{
			GradientDrawable gradientDrawable = (GradientDrawable) _tvValue.getBackground();
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP /* Android 5 */)
			{   gradientDrawable.setColor(colorList.withAlpha(31 /* 255 *.12 fraction */));
			}
			else
			{   gradientDrawable.setColor(0x1f000000);  // Hard-coded to be 12% black
			}
		}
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
		// A null value view means no bind has happened yet; the stored text is shown on the next
		// bind.
		if (_tvValue != null)
		{   _tvValue.setText(getText());
		}
	}
}  // public class CustomizedEditTextPreference2indents extends EditTextPreference
