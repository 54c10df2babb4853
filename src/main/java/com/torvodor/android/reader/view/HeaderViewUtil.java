/*
 * Applies style settings from a loosely typed map of strings, booleans and integers onto Android
 * views and their layout params. Each view styler first checks "visibility", then fills layout
 * params through setRelativeLayoutParams or setLinearLayoutParams, applies padding from
 * getPaddings, then text, gravity and background attributes. Backgrounds come from
 * getStateListDrawable and text colours from getColorStateList. Dimension strings such as "12dp"
 * lose their "dp" suffix and go through AndroidUtil.convertDpToPixel, and text sizes lose "sp".
 * Most lookups sit in their own try/catch, so a missing or wrongly typed key leaves that one
 * attribute as it was and the rest still apply.
 */
package com.torvodor.android.reader.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.CircleTransformation;
import com.torvodor.android.reader.R;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * All members are static and no mutable state is kept, so each call works only on the view, params
 * and map passed in.
 */
public class HeaderViewUtil {

	@SuppressWarnings("unused")
	private static final String TAG = HeaderViewUtil.class.getSimpleName();
	
	/**
	 * Styles a TextView placed in a RelativeLayout. Unlike the LinearLayout overload, it applies
	 * no gravity and no colour state list, and it does not call bringToFront.
	 */
	public static void setTextViewStyle(Context context, TextView tv, RelativeLayout.LayoutParams lp, Map<String, Object> m) {
		if(m != null) {
			// If present, "visibility" must be a Boolean, because the cast sits outside any try.
			// False hides the view with GONE and skips all other styling. True does not set
			// VISIBLE; it only lets styling go on.
			if(m.containsKey("visibility")) {
				boolean visibility = (boolean) m.get("visibility");
				if(visibility == false) {
					tv.setVisibility(View.GONE);
					return;
				}
			}
			// The params object is changed in place. This method never calls setLayoutParams, so
			// the changes only show if lp is the view's own params object or is assigned to the
			// view afterwards.
			setRelativeLayoutParams(context, lp, m);
			int[] p = getPaddings(context, m);
			tv.setPadding(p[0], p[1], p[2], p[3]);
			try {
				// Every "sp" is stripped and the rest parsed as an int, so "14sp" becomes 14 sp. A
				// missing key, a fraction such as "14.5sp" or any other bad value falls back to 10
				// sp.
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(((String)m.get("textSize")).replaceAll("sp", "")));
			}
			catch (Exception e) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			}
			try {
				String sTextColor = (String) m.get("textColor");
				// Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" or a colour name.
				// A missing or unparseable value leaves the current colour.
				tv.setTextColor(Color.parseColor(sTextColor));
			}
			catch (Exception e) {}
			try {
				String sTextStyle= (String) m.get("textStyle");
				// Only "bold" and "normal" are honoured, in any case. Passing a null typeface with
				// a style lets the platform choose the default family in that style.
				if(sTextStyle .equalsIgnoreCase("bold")) {
					tv.setTypeface(null, Typeface.BOLD);
				}
				else if(sTextStyle.equalsIgnoreCase("normal")) {
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
			catch (Exception e) {}
			try {
				String ellipsize = (String) m.get("ellipsize");
				if(ellipsize .equalsIgnoreCase("end")) {
					tv.setEllipsize(TextUtils.TruncateAt.END);
				}
			}
			catch (Exception e) {}
			try {
				// The Object is cast to Integer and unboxed, so a value stored as a String or
				// Double throws and is ignored. Zero or negative counts are also ignored.
				int maxLines = (int) m.get("maxLines");
				if(maxLines > 0) {
					tv.setMaxLines(maxLines);
				}
			}
			catch (Exception e) {}
			// A non-null drawable means "background" was present and parsed, so the older-API
			// branch can reuse it as a flat colour. That flat colour loses corner radius, border
			// and pressed state.
			StateListDrawable sld = getStateListDrawable(context, m);
			if(sld != null) {
				if(Build.VERSION.SDK_INT >= 16) {
					tv.setBackground(sld);
				}
				else {
					String backgroundColor = (String) m.get("background");
					tv.setBackgroundColor(Color.parseColor(backgroundColor));
				}
			}
		}
	}
	
	/**
	 * Styles a TextView inside a LinearLayout. It follows the same steps as the RelativeLayout
	 * overload, then adds gravity, a colour state list for the text and bringToFront.
	 */
	public static void setTextViewStyle(Context context, TextView tv, LinearLayout.LayoutParams lp, Map<String, Object> m) {
		if(m != null) {
			if(m.containsKey("visibility")) {
				boolean visibility = (boolean) m.get("visibility");
				if(visibility == false) {
					tv.setVisibility(View.GONE);
					return;
				}
			}
			setLinearLayoutParams(context, lp, m);
			int[] p = getPaddings(context, m);
			tv.setPadding(p[0], p[1], p[2], p[3]);
			try {
				String strTextSize = (String) m.get("textSize");
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(strTextSize.replaceAll("sp", "")));
			}
			catch (Exception e) {
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			}
			try {
				String sTextColor = (String) m.get("textColor");
				tv.setTextColor(Color.parseColor(sTextColor));
			}
			catch (Exception e) {}
			try {
				String sTextStyle= (String) m.get("textStyle");
				if(sTextStyle .equalsIgnoreCase("bold")) {
					tv.setTypeface(null, Typeface.BOLD);
				}
				else if(sTextStyle.equalsIgnoreCase("normal")) {
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
			catch (Exception e) {}
			try {
				String ellipsize = (String) m.get("ellipsize");
				if(ellipsize .equalsIgnoreCase("end")) {
					tv.setEllipsize(TextUtils.TruncateAt.END);
				}
			}
			catch (Exception e) {}
			try {
				int maxLines = (int) m.get("maxLines");
				if(maxLines > 0) {
					tv.setMaxLines(maxLines);
				}
			}
			catch (Exception e) {}
			try {
				// "left" and "right" also centre vertically. The combined forms must match
				// exactly, including the spaces around "|", so "center_vertical|center_horizontal"
				// matches nothing and leaves gravity unchanged.
				String gravity = (String) m.get("gravity");
				if(gravity.equalsIgnoreCase("left")) {
					tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}
				else if(gravity.equalsIgnoreCase("right")) {
					tv.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
				else if(gravity.equalsIgnoreCase("center")) {
					tv.setGravity(Gravity.CENTER);
				}
				else if(gravity.equalsIgnoreCase("center_vertical")) {
					tv.setGravity(Gravity.CENTER_VERTICAL);
				}
				else if(gravity.equalsIgnoreCase("center_horizontal")) {
					tv.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				else if(gravity.equalsIgnoreCase("center_vertical | center_horizontal")) {
					tv.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
				}
				else if(gravity.equalsIgnoreCase("center_horizontal | center_vertical")) {
					tv.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
				}
			}
			catch (Exception e) {}
			StateListDrawable sld = getStateListDrawable(context, m);
			if(sld != null) {
				if(Build.VERSION.SDK_INT >= 16) {
					tv.setBackground(sld);
				}
				else {
					String background = (String) m.get("background");
					if(background != null) {
						tv.setBackgroundColor(Color.parseColor(background));
					}
				}
			}
			// The state list is built only when both "activatedTextColor" and "textColor" parse,
			// and it then replaces the plain colour set earlier. Below API 16 the earlier plain
			// colour stays in place.
			ColorStateList csl = getColorStateList(context, m);
			if(csl != null) {
				if(Build.VERSION.SDK_INT >= 16) {
					tv.setTextColor(csl);
				}
			}
			else {
				// Without a state list, this step re-applies the plain "textColor", giving the
				// same result as the earlier step.
				try {
					String sTextColor = (String) m.get("textColor");
					tv.setTextColor(Color.parseColor(sTextColor));
				}
				catch (Exception e) {}
			}
			// Moves the view to the top of its parent's drawing order, so it draws over sibling
			// views that overlap it.
			tv.bringToFront();
		}
	}
	
	/**
	 * Gives a Button the same treatment as the LinearLayout TextView overload, in the same order:
	 * visibility, params, padding, text, gravity, background, colour states, then bringToFront.
	 */
	public static void setButtonStyle(Context context, Button button, LinearLayout.LayoutParams lp, Map<String, Object> m) {
		if(m != null) {
			if(m.containsKey("visibility")) {
				boolean visibility = (boolean) m.get("visibility");
				if(visibility == false) {
					button.setVisibility(View.GONE);
					return;
				}
			}
			setLinearLayoutParams(context, lp, m);
			int[] p = getPaddings(context, m);
			button.setPadding(p[0], p[1], p[2], p[3]);
			try {
				String strTextSize = (String) m.get("textSize");
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(strTextSize.replaceAll("sp", "")));
			}
			catch (Exception e) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
			}
			try {
				String sTextColor = (String) m.get("textColor");
				button.setTextColor(Color.parseColor(sTextColor));
			}
			catch (Exception e) {}
			try {
				String sTextStyle= (String) m.get("textStyle");
				if(sTextStyle .equalsIgnoreCase("bold")) {
					button.setTypeface(null, Typeface.BOLD);
				}
				else if(sTextStyle.equalsIgnoreCase("normal")) {
					button.setTypeface(null, Typeface.NORMAL);
				}
			}
			catch (Exception e) {}
			try {
				String ellipsize = (String) m.get("ellipsize");
				if(ellipsize .equalsIgnoreCase("end")) {
					button.setEllipsize(TextUtils.TruncateAt.END);
				}
			}
			catch (Exception e) {}
			try {
				int maxLines = (int) m.get("maxLines");
				if(maxLines > 0) {
					button.setMaxLines(maxLines);
				}
			}
			catch (Exception e) {}
			try {
				String gravity = (String) m.get("gravity");
				if(gravity.equalsIgnoreCase("left")) {
					button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}
				else if(gravity.equalsIgnoreCase("right")) {
					button.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
				else if(gravity.equalsIgnoreCase("center")) {
					button.setGravity(Gravity.CENTER);
				}
				else if(gravity.equalsIgnoreCase("center_vertical")) {
					button.setGravity(Gravity.CENTER_VERTICAL);
				}
				else if(gravity.equalsIgnoreCase("center_horizontal")) {
					button.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				else if(gravity.equalsIgnoreCase("center_vertical | center_horizontal")) {
					button.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
				}
				else if(gravity.equalsIgnoreCase("center_horizontal | center_vertical")) {
					button.setGravity(Gravity.CENTER_VERTICAL| Gravity.CENTER_HORIZONTAL);
				}
			}
			catch (Exception e) {}
			StateListDrawable sld = getStateListDrawable(context, m);
			if(sld != null) {
				if(Build.VERSION.SDK_INT >= 16) {
					button.setBackground(sld);
				}
				else {
					String backgroundColor = (String) m.get("background");
					button.setBackgroundColor(Color.parseColor(backgroundColor));
				}
			}
			ColorStateList csl = getColorStateList(context, m);
			if(csl != null) {
				if(Build.VERSION.SDK_INT >= 16) {
					button.setTextColor(csl);
				}
			}
			else {
				try {
					String textColor = (String) m.get("textColor");
					button.setTextColor(Color.parseColor(textColor));
				}
				catch (Exception e) {}
			}
			button.bringToFront();
		}
	}

	/**
	 * Styles an ImageView and loads its picture with Picasso. imgUrl is the source, a circle crop
	 * is used when "shape" is "circle", and the bundled default logo is used when the URL is blank
	 * or the load fails.
	 */
	public static void setIconStyle(Context context, ImageView iv, LinearLayout.LayoutParams lp, Map<String, Object> m, String imgUrl) {
		if(m != null) {
			if(m.containsKey("visibility")) {
				boolean visibility = (boolean) m.get("visibility");
				if(visibility == false) {
					iv.setVisibility(View.GONE);
					return;
				}
			}
			setLinearLayoutParams(context, lp, m);
			int[] p = getPaddings(context, m);
			iv.setPadding(p[0], p[1], p[2], p[3]);
			// "shape" stays null when absent. The later "circle".equalsIgnoreCase(shape) check
			// handles null without throwing.
			String shape = null;
			if(m.containsKey("shape")) {
				shape = (String) m.get("shape");
			}
			int w = 0;
			// A non-numeric width or height, such as "match_parent" or "wrap_content", leaves the
			// size at 0 here; the layout params above already carry it.
			if(m.containsKey("width")) {
				// Only NumberFormatException is caught here, so a width stored as a non-String
				// throws ClassCastException out of this method. Both "48dp" and "48" parse as 48f
				// before conversion.
				String sWidth = (String) m.get("width");
				try {
					float f = Float.parseFloat(sWidth.replaceAll("dp", ""));
					w = AndroidUtil.convertDpToPixel(context, f);
				}
				catch (NumberFormatException e) {}
			}
			int h = 0;
			if(m.containsKey("height")) {
				String sHeight = (String) m.get("height");
				try {
					float f = Float.parseFloat(sHeight.replaceAll("dp", ""));
					h = AndroidUtil.convertDpToPixel(context, f);
				}
				catch (NumberFormatException e) {}
			}
			// A null, empty or whitespace-only URL goes to the bundled default logo. Otherwise,
			// the URL loads with the default logo set as the error image.
			if(imgUrl != null && !imgUrl.trim().equals("")) {
				if("circle".equalsIgnoreCase(shape)) {
					// Resizing happens only when both dimensions are known; "match_parent" or
					// "wrap_content" leave them at 0 and skip the resize.
					if(w > 0 && h > 0) {
						Picasso.with(context)
								.load(imgUrl)
								.transform(new CircleTransformation())
								.resize(w, h)
								.error(R.drawable.ic_channel_logo_default)
								.into(iv);
					} else {
						Picasso.with(context)
								.load(imgUrl)
								.transform(new CircleTransformation())
								.error(R.drawable.ic_channel_logo_default)
								.into(iv);
					}
				}
				else {
					if (w > 0 && h > 0) {
						Picasso.with(context)
								.load(imgUrl)
								.resize(w, h)
								.error(R.drawable.ic_channel_logo_default)
								.into(iv);
					} else {
						Picasso.with(context)
								.load(imgUrl)
								.error(R.drawable.ic_channel_logo_default)
								.into(iv);
					}
				}
			}
			else {
				// The default logo is always circle-cropped, whatever "shape" says. Here resize
				// runs before the transform, the reverse of the URL branch.
				if (w > 0 && h > 0) {
					Picasso.with(context)
							.load(R.drawable.ic_channel_logo_default)
							.resize(w, h)
							.transform(new CircleTransformation())
							.into(iv);
				} else {
					Picasso.with(context)
							.load(R.drawable.ic_channel_logo_default)
							.transform(new CircleTransformation())
							.into(iv);
				}
			}
			iv.bringToFront();
		}
	}
	
	/**
	 * Builds a background with a corner radius, an optional border and an optional pressed colour.
	 * It returns null when "background" is absent or when any colour fails to parse. m must not be
	 * null, since the first lookups sit outside the try.
	 */
	public static StateListDrawable getStateListDrawable(Context context, Map<String, Object> m) {
		String borderColor = (String) m.get("borderColor");
		String background = (String) m.get("background");
		String activatedBackground = (String) m.get("activatedBackground");
		// The radius stays 0, giving square corners, when "cornerRadius" is missing or does not
		// parse.
		int cornerRadius = 0;
		try {
			String sCornerRadius = (String) m.get("cornerRadius");
			float f = Float.parseFloat(sCornerRadius.replaceAll("dp", ""));
			cornerRadius = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		// The fallback of 2 is already in pixels and is not converted. A parsed "stroke" such as
		// "1dp" replaces it with a converted pixel width.
		int stroke = 2;
		try {
			String sStroke = (String) m.get("stroke");
			float f = Float.parseFloat(sStroke.replaceAll("dp", ""));
			stroke = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		if(background != null) {
			try {
				StateListDrawable sld = new StateListDrawable(); 
				// Define the shape with Corner & Border
				GradientDrawable normalShape = new GradientDrawable();
				normalShape.setCornerRadius(cornerRadius);
				if(background != null) {
					normalShape.setColor(Color.parseColor(background)); 
				}
				if(borderColor != null) {
					normalShape.setStroke(stroke, Color.parseColor(borderColor));
				}
				// A pressed shape exists only when "activatedBackground" is given. It copies the
				// normal shape's radius and border, so only the fill colour changes on press.
				if(activatedBackground != null) {
					GradientDrawable activatedShape = new GradientDrawable();
					activatedShape.setCornerRadius(cornerRadius);
					if(activatedBackground != null) {
						activatedShape.setColor(Color.parseColor(activatedBackground)); 
					}
					if(borderColor != null) {
						activatedShape.setStroke(stroke, Color.parseColor(borderColor));
					}
					// A StateListDrawable uses the first state set that matches. The pressed entry
					// must therefore come before the empty state set, which matches every state.
					// In the reverse order the pressed colour would never show.
					sld.addState(new int[]{android.R.attr.state_pressed}, activatedShape); 
				}
				sld.addState( new int[] { }, normalShape); 
				return sld;
			}
			catch (Exception e) {}
			return null;
		}
		return null;
	}
	
	/**
	 * Returns text colours by state, or null when either colour is missing or does not parse, or
	 * when m is null. The first matching row wins. For example, a pressed view that is not
	 * activated skips row one, matches pressed and gets "activatedTextColor". A plain view falls
	 * through to "not activated" and gets "textColor".
	 */
	public static ColorStateList getColorStateList(Context context, Map<String, Object> m) {
		try {
	    	int[][] states = new int[][] {
		        new int[] { android.R.attr.state_activated},
		        new int[] {android.R.attr.state_pressed},
		        new int[] {android.R.attr.state_selected},
		        new int[] {-android.R.attr.state_activated},
		    };
	    	String strActivatedTextColor = (String) m.get("activatedTextColor");
	    	String strTextColor = (String) m.get("textColor");
	    	int[] colors = new int[] {Color.parseColor(strActivatedTextColor), Color.parseColor(strActivatedTextColor), Color.parseColor(strActivatedTextColor), Color.parseColor(strTextColor)};
			return new ColorStateList(states, colors);
		}
		catch (Exception e) {}
    	return null;
	}
	
	/**
	 * Sets up a LinearLayout inside a RelativeLayout. Orientation defaults to vertical, and any
	 * value other than "horizontal" keeps it vertical. The background is a flat colour only, with
	 * no state list.
	 */
	public static void setLinearLayout(Context context, LinearLayout l, RelativeLayout.LayoutParams lp, Map<String, Object> m) {
		if(m != null) {
			l.setOrientation(LinearLayout.VERTICAL);
			if(m.containsKey("orientation")) {
				String orientation = (String) m.get("orientation");
				if(orientation.equalsIgnoreCase("horizontal")) {
					l.setOrientation(LinearLayout.HORIZONTAL);
				}
				else if(orientation .equalsIgnoreCase("vertical")) {
					l.setOrientation(LinearLayout.VERTICAL);
				}
			}
			setRelativeLayoutParams(context, lp, m);
			int[] p = getPaddings(context, m);
			l.setPadding(p[0], p[1], p[2], p[3]);
			try {
				String background = (String) m.get("background");
				l.setBackgroundColor(Color.parseColor(background));
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Fills RelativeLayout rules, margins and size from the map. m must not be null, and each
	 * alignment flag present must be a Boolean, since those casts sit outside any try. A false
	 * flag adds nothing and does not remove a rule that is already set.
	 */
	public static void setRelativeLayoutParams(Context context, RelativeLayout.LayoutParams lp, Map<String, Object> m) {
		if(m.containsKey("alignParentTop")) {
			if((boolean) m.get("alignParentTop") == true) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
			}
		}
		if(m.containsKey("alignParentBottom")) {
			if((boolean) m.get("alignParentBottom") == true) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			}
		}
		if(m.containsKey("alignParentLeft")) {
			if((boolean) m.get("alignParentLeft") == true) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			}
		}
		if(m.containsKey("alignParentRight")) {
			if((boolean) m.get("alignParentRight") == true) {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			}
		}
		if(m.containsKey("centerHorizontal")) {
			if((boolean) m.get("centerHorizontal") == true) {
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			}
		}
		if(m.containsKey("centerVertical")) {
			if((boolean) m.get("centerVertical") == true) {
				lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			}
		}
		// Each margin is parsed on its own, so one bad value skips only that side. Missing sides
		// keep the params' existing margin.
		try {
			String sMarginLeft = (String) m.get("marginLeft");
			float f = Float.parseFloat(sMarginLeft.replaceAll("dp", ""));
			lp.leftMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		try {
			String sMarginTop = (String) m.get("marginTop");
			float f = Float.parseFloat(sMarginTop.replaceAll("dp", ""));
			lp.topMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		try {
			String sMarginRight = (String) m.get("marginRight");
			float f = Float.parseFloat(sMarginRight.replaceAll("dp", ""));
			lp.rightMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		try {
			String sMarginBottom = (String) m.get("marginBottom");
			float f = Float.parseFloat(sMarginBottom.replaceAll("dp", ""));
			lp.bottomMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		// The MATCH_PARENT and WRAP_CONTENT constants are inherited from ViewGroup.LayoutParams,
		// so they are valid for RelativeLayout params too.
		try {
			String sWidth = (String) m.get("width");
			if(sWidth .equalsIgnoreCase("match_parent")) {
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else if(sWidth.equalsIgnoreCase("wrap_content")) {
				lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			else {
				// "120dp" or a bare "120" becomes 120f before conversion. A value such as "120px"
				// fails to parse and leaves the width unchanged.
				float f = Float.parseFloat(sWidth.replaceAll("dp", ""));
				lp.width = AndroidUtil.convertDpToPixel(context, f);
			}
		}
		catch (Exception e) {}
		try {
			String sHeight= (String) m.get("height");
			if(sHeight .equalsIgnoreCase("match_parent")) {
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else if(sHeight.equalsIgnoreCase("wrap_content")) {
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			else {
				float f = Float.parseFloat(sHeight.replaceAll("dp", ""));
				lp.height = AndroidUtil.convertDpToPixel(context, f);
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Works like setRelativeLayoutParams but adds no alignment rules. It also reads "weight".
	 * Margins and size follow the same parsing rules.
	 */
	public static void setLinearLayoutParams(Context context, LinearLayout.LayoutParams lp, Map<String, Object> m) {
		try {
			String sMarginLeft = (String) m.get("marginLeft");
			float f = Float.parseFloat(sMarginLeft.replaceAll("dp", ""));
			lp.leftMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		try {
			String sMarginTop = (String) m.get("marginTop");
			float f = Float.parseFloat(sMarginTop.replaceAll("dp", ""));
			lp.topMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		try {
			String sMarginRight = (String) m.get("marginRight");
			float f = Float.parseFloat(sMarginRight.replaceAll("dp", ""));
			lp.rightMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		try {
			String sMarginBottom = (String) m.get("marginBottom");
			float f = Float.parseFloat(sMarginBottom.replaceAll("dp", ""));
			lp.bottomMargin = AndroidUtil.convertDpToPixel(context, f);
		}
		catch (Exception e) {}
		try {
			String sWidth = (String) m.get("width");
			if(sWidth .equalsIgnoreCase("match_parent")) {
				lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else if(sWidth.equalsIgnoreCase("wrap_content")) {
				lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			else {
				float f = Float.parseFloat(sWidth.replaceAll("dp", ""));
				lp.width = AndroidUtil.convertDpToPixel(context, f);
			}
		}
		catch (Exception e) {}
		try {
			String sHeight= (String) m.get("height");
			if(sHeight .equalsIgnoreCase("match_parent")) {
				lp.height = LinearLayout.LayoutParams.MATCH_PARENT;
			}
			else if(sHeight.equalsIgnoreCase("wrap_content")) {
				lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
			}
			else {
				float f = Float.parseFloat(sHeight.replaceAll("dp", ""));
				lp.height = AndroidUtil.convertDpToPixel(context, f);
			}
		}
		catch (Exception e) {}
		try {
			// The weight must be stored as an Integer. A fractional weight stored as a Double
			// fails the cast and is ignored, leaving lp.weight as it was.
			int weight = (int) m.get("weight");
			lp.weight = weight;
		}
		catch (Exception e) {}
	}
	
	/**
	 * Returns padding in pixels as [left, top, right, bottom]. Any side that is missing or does
	 * not parse is 0, so callers overwrite existing padding on that side with 0. For example, only
	 * "paddingLeft" set to "8dp" gives [convertDpToPixel(8), 0, 0, 0].
	 */
	public static int[] getPaddings(Context context, Map<String, Object> m) {
		int[] paddings = new int[4];
		try {
			String sPaddingLeft = (String) m.get("paddingLeft");
			float f = Float.parseFloat(sPaddingLeft.replaceAll("dp", ""));
			paddings[0] = AndroidUtil.convertDpToPixel(context, f);
		}
		catch(Exception e) {}
		try {
			String sPaddingTop = (String) m.get("paddingTop");
			float f = Float.parseFloat(sPaddingTop.replaceAll("dp", ""));
			paddings[1] = AndroidUtil.convertDpToPixel(context, f);
		}
		catch(Exception e) {}
		try {
			String sPaddingRight = (String) m.get("paddingRight");
			float f = Float.parseFloat(sPaddingRight.replaceAll("dp", ""));
			paddings[2] = AndroidUtil.convertDpToPixel(context, f);
		}
		catch(Exception e) {}
		try {
			String sPaddingBottom = (String) m.get("paddingBottom");
			float f = Float.parseFloat(sPaddingBottom.replaceAll("dp", ""));
			paddings[3] = AndroidUtil.convertDpToPixel(context, f);
		}
		catch(Exception e) {}
		return paddings;
	}
	
	/**
	 * Looks up text for the exact language key first, then "default", else returns null. For
	 * example, {"en": "News", "default": "Headlines"} with "fr" gives "Headlines". A key present
	 * with a null value returns null without trying "default", since only containsKey is checked.
	 */
	public static String getLocalizedText(Context context, String lgCode, Map<String, Object> m) {
		String localizedText = null;
		if(m != null) {
			if(m.containsKey(lgCode)) {
				localizedText = (String) m.get(lgCode);
			}
			else if(m.containsKey("default")) {
				localizedText = (String) m.get("default");
			}
		}
		return localizedText;
	}
}
