/*
 * Styles an activity's toolbar from colour settings and places a tappable logo in it. Two entry
 * points read the colours, tall-header flag and logo URL, one from SharedPreferences and one from
 * an AppConfig.Settings object. Each then calls the full overload with the home button shown, and
 * afterwards tints the up arrow with the main text colour. The full overload sets the home and
 * title flags, grows the toolbar and paints a two-colour gradient for tall headers or a flat
 * colour otherwise, tints image buttons, and replaces the old logo view. A colour of 0 means
 * unset, and its styling step is skipped.
 */
package com.quavaren.wallaby.util;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.wallaby.IntroActivity;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.data.AppConfig;

@SuppressWarnings("unused")
public class ActionBarConfigurator {

	private ActionBarConfigurator() {
	}

	/**
	 * Reads from the given preferences, or from the "settings" file when null. An absent key
	 * leaves its colour at 0, so that styling step is skipped; a missing "header_secont" copies
	 * the header colour. Tapping the logo starts the home activity and finishes this one.
	 */
	public static void configureToolbar(AppCompatActivity activity,
	                                    final Toolbar toolbar,
	                                    ImageLoader imageLoader,
	                                    @Nullable SharedPreferences settings)
	{
		if (settings == null)
			settings = activity.getSharedPreferences("settings", 0);
		int mainText = 0;

		if (settings.contains("main_text"))
		{
			mainText = settings.getInt("main_text", Color.WHITE);
		}
		int header = 0;
		if (settings.contains("header"))
		{
			header = settings.getInt("header", Color.BLACK);
		}
		int headerSecond = header;
		if (settings.contains("header_secont"))
		{
			headerSecond = settings.getInt("header_secont", header);
		}
		String url = null;
		// A missing logo key leaves url null; a key that is present can still hold an empty
		// string.
		if (settings.contains("logo"))
			url = settings.getString("logo", "");

		configureToolbar(activity,
				toolbar,
				settings.getBoolean("tall_header", false),
				false,
				imageLoader,
				mainText,
				header,
				headerSecond,
				url,
				view -> {
					activity.startActivity(IntroActivity.getHomeActivityIntent(activity));
					activity.finish();
				});
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
		{
			Drawable upArrow = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.menu_up_indicator, null);
			if (upArrow != null)
			{
				if( mainText != 0 )
					upArrow.setColorFilter(mainText, PorterDuff.Mode.MULTIPLY);
				actionBar.setHomeAsUpIndicator(upArrow);
			}
		}
	}
	/**
	 * Colours arrive as hex strings without the leading '#', so "FF0000" parses to red. If any
	 * string is malformed, main text and header fall back to white and black, and headerSecond
	 * stays at its initial black, because its assignment is the last one in the block.
	 */
	public static void configureToolbar(AppCompatActivity activity,
	                                    final Toolbar toolbar,
	                                    ImageLoader imageLoader,
	                                    AppConfig.Settings config) {
		int mainText = Color.WHITE;
		int header = Color.BLACK;
		int headerSecond = header;

		// Default white
		try {
			mainText = Color.parseColor('#' + config.mainText);
			header = Color.parseColor('#' + config.header);
			headerSecond = TextUtils.isEmpty(config.headerSecond) ? header : Color.parseColor('#' + config.headerSecond);
		} catch (IllegalArgumentException ignored) {
			mainText = Color.WHITE;
			header = Color.BLACK;
		}

		configureToolbar(activity,
				toolbar,
				config.tallHeader,
				false,
				imageLoader,
				mainText,
				header,
				headerSecond,
				config.logo,
				view -> {
					activity.startActivity(IntroActivity.getHomeActivityIntent(activity));
					activity.finish();
				});
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
		{
			Drawable upArrow = ResourcesCompat.getDrawable(activity.getResources(), R.drawable.menu_up_indicator, null);
			if (upArrow != null)
			{
				// Here mainText is white unless parsed, so the arrow is always tinted except when
				// the parsed colour is exactly 0, fully transparent black.
				if( mainText != 0 )
					upArrow.setColorFilter(mainText, PorterDuff.Mode.MULTIPLY);
				actionBar.setHomeAsUpIndicator(upArrow);
			}
		}
	}

	/**
	 * hideHome switches all three home-button flags together, and the title is always hidden so
	 * the logo can take its place.
	 */
	public static void configureToolbar(AppCompatActivity activity,
	                                    Toolbar toolbar,
	                                    boolean tallHeader,
	                                    boolean hideHome,
	                                    ImageLoader imageLoader,
	                                    int mainText,
	                                    int header,
	                                    int headerSecond,
	                                    @Nullable String url,
	                                    View.OnClickListener listener)
	{
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null)
		{
			if (hideHome)
			{
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
			} else
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setHomeButtonEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
			actionBar.setDisplayShowTitleEnabled(false);
		}

		if (tallHeader)
		{
			// Increase actionBar height
			int height = activity.getResources().getDimensionPixelSize(R.dimen.additional_header_height);
			// With existing layout params, the extra height is added to the current height each
			// time this runs.
			ViewGroup.LayoutParams params = toolbar.getLayoutParams();
			if (params == null)
			{
				// Additional header height as a default, in case the action bar size attribute is missing
				int defaultHeight = height;
				TypedValue value = new TypedValue();
				// Example: with a 56 px action bar size and 40 px of extra height, the new toolbar
				// is 96 px tall.
				if (activity.getTheme()
						.resolveAttribute(R.attr.actionBarSize, value, true))
					defaultHeight = TypedValue.complexToDimensionPixelSize(value.data, activity.getResources()
							.getDisplayMetrics());
				defaultHeight += height;
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
			} else
			{
				params.height += height;
			}
			toolbar.setLayoutParams(params);

			// Add gradient background
			if (header != 0 && headerSecond != 0)
			{
				// Both colours must be set; a tall header with only one colour keeps its existing
				// background, because the flat-colour branch runs only for headers that are not
				// tall.
				LayerDrawable background = (LayerDrawable) ContextCompat.getDrawable(activity, R.drawable.gradient_backdrop);
				if (background != null)
				{
					// The top and bottom layers, found by id, are tinted with the first and second
					// header colours to form the gradient.
					Drawable top = background.findDrawableByLayerId(R.id.item_top);
					top.setTint(header);
					Drawable bottom = background.findDrawableByLayerId(R.id.item_bottom);
					bottom.setTint(headerSecond);
					toolbar.setBackground(background);
				}
			}
		} else if (header != 0)
		{
			toolbar.setBackgroundColor(header);
		}

		if (mainText != 0)
		{
			// Important to re-tint the back button and options menu
			for (int i = 0; i < toolbar.getChildCount(); i++)
			{
				// Only direct ImageButton children present at this moment are tinted.
				View view = toolbar.getChildAt(i);
				if (view instanceof ImageButton)
					((ImageButton) view).setColorFilter(mainText, PorterDuff.Mode.MULTIPLY);
			}
		}

		// A new logo view is built on every call, and tapping it runs the caller's listener.
		NetworkImageView imageView = new NetworkImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageUrl(url, imageLoader);
		imageView.setOnClickListener(listener);

		// Removes only the first NetworkImageView child, which is the logo from an earlier call,
		// so repeated calls leave a single logo; the loop breaks right after removal because the
		// indices shift.
		for (int i = 0; i < toolbar.getChildCount(); i++)
		{
			View v = toolbar.getChildAt(i);
			if (v instanceof NetworkImageView)
			{
				toolbar.removeViewAt(i);
				break;
			}
		}
		// The logo fills the toolbar, centred, with an end margin; a start margin is added only
		// when the home button is hidden.
		int margin = activity.getResources().getDimensionPixelSize(R.dimen.list_item_large_padding);
		Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
		layoutParams.setMarginEnd(margin);
		if (hideHome)
			layoutParams.setMarginStart(margin);

		toolbar.addView(imageView, layoutParams);
	}
}
