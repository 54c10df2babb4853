/*
 * Builds header banner pages for a ViewPager. Each page is inflated from a layout and then filled,
 * in order, from a Banner's nested maps: a background image with optional blur and alpha, a label,
 * a vertical column of texts, a row of buttons and a row of icons. HeaderViewUtil applies the
 * styles and picks localized text from each text map. Taps on the background, buttons and icons
 * pass the page index and that element's action map to a HeaderCallbacks container. That container
 * is held weakly and is set through setCallbackContainer.
 */
package com.torvodor.android.reader.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.torvodor.android.lib.util.AndroidUtil;
import com.torvodor.android.lib.widget.BlurTransformation;
import com.torvodor.android.reader.R;
import com.torvodor.android.reader.model.Banner;
import com.torvodor.android.reader.view.HeaderViewUtil;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("LongLogTag")
public class HeaderViewPagerAdapter extends PagerAdapter {
	
	private static final String TAG = HeaderViewPagerAdapter.class.getSimpleName();

    /**
     * Banners shown as pages, one per index. The second constructor and setDataset keep the
     * caller's list itself, so clear empties that list too.
     */
    private List<Banner> mDataset;
    private Context mContext;
    
    /**
     * Held weakly so the adapter does not keep the callback container alive. Each click handler
     * checks for null and drops the tap once the container is collected.
     */
    private WeakReference<HeaderCallbacks> mCallbackRef;
    
    public interface HeaderCallbacks {
    	public void onHeaderClick(int position, Map<String, Object> action);
    }
    
    /**
     * Casts the container to HeaderCallbacks and rethrows a failed cast with a message naming the
     * container. A null container is stored as an empty reference, so clicks are then ignored.
     */
    public void setCallbackContainer(Object container) {
    	try {
    		mCallbackRef = new WeakReference<HeaderViewPagerAdapter.HeaderCallbacks> (
            		(HeaderCallbacks) container);
    	} catch (ClassCastException e) {
    		throw new ClassCastException(container.toString()
                    + " must implement HeaderCallbacks");
    	}
    }

    /**
     * Initialize the dataset of the Adapter.
     *
     */
    public HeaderViewPagerAdapter(Context context) {
    	mContext = context;
        mDataset = new ArrayList<Banner>();
    }
    
    /**
     * Initialize the dataset of the Adapter
     *
     * @param dataset banners to show as pages.
     */
    public HeaderViewPagerAdapter(Context context, List<Banner> dataset) {
    	mContext = context;
        mDataset = dataset;
    }
    
    
    @Override
	public int getCount() {
		return mDataset.size();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the ViewPager treat every page as gone on
		// notifyDataSetChanged, so setDataset and clear rebuild all pages instead of keeping stale
		// views.
		return POSITION_NONE;
	}
	
    
    public void setDataset(List<Banner> dataset) {
        mDataset = dataset;
        notifyDataSetChanged();
    }
    
    public Banner getItem(int position) {
		return mDataset.get(position);
	}
    
	public void clear() {
		mDataset.clear();
		notifyDataSetChanged();
	}

    @Override
    public boolean isViewFromObject(View view, Object object) {
    	// The page key returned by instantiateItem is the inflated view itself, so an identity
    	// comparison matches a view to its page.
    	return view == ((LinearLayout) object);
    }
    
    @Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
    	LayoutInflater inflater = LayoutInflater.from(mContext);
    	// Inflated without attaching; it is added to the container at the end, once all parts are
    	// built.
    	final View itemView = inflater.inflate(R.layout.pager_item_header, container, false);
    	
    	Banner item = getItem(position);
    	
    	FrameLayout layoutContainer = (FrameLayout) itemView.findViewById(R.id.layoutHeaderContainer);
		final ImageView imageViewBackground = (ImageView) itemView.findViewById(R.id.imageViewBackground);
		RelativeLayout layoutMain = (RelativeLayout) itemView.findViewById(R.id.layoutMain);
		
		// background
		Map<String, Object> mapBackground = item.getBackground();
		
		// The background map is read without a null check, so every banner needs one; its color
		// and default entries are each optional.
		String backgroundColor = (String) mapBackground.get("color");
		@SuppressWarnings("unchecked")
		Map<String, Object> defaultImage = (Map<String, Object>) mapBackground.get("default");
		if (backgroundColor != null) {
			layoutContainer.setBackgroundColor(Color.parseColor(backgroundColor));
		}
		if (defaultImage != null) {
			String imageUrl = (String) defaultImage.get("url");
			// radius
			if (defaultImage.containsKey("radius")) {
				try {
					String strRadius = defaultImage.get("radius").toString();
					// The radius may arrive as a number or a string; it is parsed as a double and
					// truncated. So 12.7 blurs with radius 12, 0.5 becomes 0 and 30 exceeds the
					// range, and both of those load the image unblurred.
					int radius = (int) Double.parseDouble(strRadius);
					if (radius > 0 && radius <= 25) {
						Picasso.with(mContext).load(imageUrl)
						.error(R.drawable.ic_header_main)
						.transform(new BlurTransformation(mContext, radius))
						.into(imageViewBackground);
					} else {
						Picasso.with(mContext).load(imageUrl)
						.error(R.drawable.ic_header_main)
						.into(imageViewBackground);
					}
				} catch (Exception e) {
					// A radius that fails to parse is logged, and the image still loads, only
					// without blur.
					Log.e(TAG, e.getMessage(), e);
					Picasso.with(mContext).load(imageUrl)
					.error(R.drawable.ic_header_main)
					.into(imageViewBackground);
				}
			} else {
				// Without a radius key the image loads unblurred; if the load fails, the default
				// header drawable is shown.
				Picasso.with(mContext).load(imageUrl)
				.error(R.drawable.ic_header_main)
				.into(imageViewBackground);
			}
			
			// alpha
			if (defaultImage.containsKey("alpha")) {
				try {
					double alpha = Double.parseDouble(defaultImage.get("alpha").toString());
					// Only 0 < alpha <= 1 is applied, so 0.6 dims the image while 0 or 1.5 leave
					// the view's own alpha unchanged; parse errors are logged and ignored.
					if (alpha > 0 && alpha <= 1) {
						imageViewBackground.setAlpha((float) alpha);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
				}
			}
		}
		
		@SuppressWarnings("unchecked")
		final Map<String, Object> imageAction = (Map<String, Object>) mapBackground.get("action");
		// The listener is set even without an action map, and the tap then only logs. position is
		// the page index captured when the page was instantiated.
		imageViewBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "*** banner image clicked!");
				
				if (mCallbackRef != null
	    				&& mCallbackRef.get() != null
	    				&& imageAction != null) {
	    			mCallbackRef.get().onHeaderClick(position, imageAction);
	    		}
			}
		});
		
		
		// label
		@SuppressWarnings("unchecked")
		Map<String, Object> mapLabel = item.getLabel();
		Log.d(TAG, "*** label: " + mapLabel);
		if (mapLabel != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> textMap = (Map<String, Object>) mapLabel.get("text");
			@SuppressWarnings("unchecked")
			Map<String, Object> styleMap = (Map<String, Object>) mapLabel.get("style");
			
			// Label text is localized with the user's language from AndroidUtil and rendered as
			// HTML.
			TextView textView = new TextView(mContext);
			String text = HeaderViewUtil.getLocalizedText(
					mContext,
					AndroidUtil.getUserLanguage(mContext),
					textMap);
			if (text != null) {
				textView.setText(Html.fromHtml(text));
				textView.bringToFront();
			}
			
			// The label view is attached only when a style map exists. setTextViewStyle fills
			// params, which addView then uses to place the label in the RelativeLayout.
			if (styleMap != null) {
				LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				HeaderViewUtil.setTextViewStyle(mContext, textView, params, styleMap);
				layoutMain.addView(textView, params);
			}
		}
		
		// contents
		@SuppressWarnings("unchecked")
		Map<String, Object> mapContents = item.getContents();
		Log.d(TAG, "*** contents: " + mapContents);
		if (mapContents != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> layoutMap = (Map<String, Object>) mapContents.get("layout");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> contents = (List<Map<String, Object>>) mapContents.get("items");
			
			// Content texts stack vertically unless the layout map changes the orientation; that
			// map also sets params for the column's position.
			LinearLayout layoutContents = new LinearLayout(mContext);
			layoutContents.setOrientation(LinearLayout.VERTICAL);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			
			if (layoutMap != null) {
				HeaderViewUtil.setLinearLayout(mContext, layoutContents, params, layoutMap);
			}
			
			// The column is added only when an items list exists, even an empty one. Each text
			// spans the column width and is added whether or not it has a style.
			if (contents != null) {
				for (Map<String, Object> mapContent : contents) {
					LinearLayout.LayoutParams item_params = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
		
					@SuppressWarnings("unchecked")
					Map<String, Object> textMap = (Map<String, Object>) mapContent.get("text");
					@SuppressWarnings("unchecked")
					Map<String, Object> styleMap = (Map<String, Object>) mapContent.get("style");
					
					TextView textView = new TextView(mContext);
					String text = HeaderViewUtil.getLocalizedText(
							mContext,
							AndroidUtil.getUserLanguage(mContext),
							textMap);
					if (text != null) {
						textView.setText(Html.fromHtml(text));
					}
					
					if (styleMap != null) {
						HeaderViewUtil.setTextViewStyle(mContext, textView, item_params, styleMap);
					}
					
					layoutContents.addView(textView, item_params);
				}
				
				layoutMain.addView(layoutContents, params);
			}
		}
		
		// buttons
		@SuppressWarnings("unchecked")
		Map<String, Object> mapButtons = item.getButtons();
		Log.d(TAG, "*** buttons: " + mapButtons);
		if (mapButtons != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> layoutMap = (Map<String, Object>) mapButtons.get("layout");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> buttons = (List<Map<String, Object>>) mapButtons.get("items");
			
			LinearLayout layoutButtons = new LinearLayout(mContext);
			layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (layoutMap != null) {
				HeaderViewUtil.setLinearLayout(mContext, layoutButtons, params, layoutMap);
			}
			
			if (buttons != null) {
				for (Map<String, Object> mapButton : buttons) {
					
					LinearLayout.LayoutParams button_params;
					// Checked after setLinearLayout, which may have changed the orientation. A
					// horizontal row gives each button its content width; a vertical one gives it
					// the full width.
					if (layoutButtons.getOrientation() == LinearLayout.HORIZONTAL) {
						button_params = new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
					} else {
						button_params = new LinearLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.WRAP_CONTENT);
					}
					
					
					@SuppressWarnings("unchecked")
					Map<String, Object> textMap = (Map<String, Object>) mapButton.get("text");
					@SuppressWarnings("unchecked")
					Map<String, Object> style = (Map<String, Object>) mapButton.get("style");
					@SuppressWarnings("unchecked")
					final Map<String, Object> action = (Map<String, Object>) mapButton.get("action");
					
					Button button = new Button(mContext);
					// Clearing the transformation method keeps the button from showing its text in
					// all caps.
					button.setTransformationMethod(null);
					
					if (style != null) {
						HeaderViewUtil.setButtonStyle(mContext, button, button_params, style);
					}
					
					// Button text is localized by the default locale's language, falling back to
					// en when there is none. The label and contents use AndroidUtil's user
					// language instead.
					String deviceLanguage = "en";
					if (Locale.getDefault() != null) {
						deviceLanguage = Locale.getDefault().getLanguage();
					}
					String text = HeaderViewUtil.getLocalizedText(
							mContext,
							deviceLanguage,
							textMap);
					if (text != null) {
						button.setText(Html.fromHtml(text));
					}
					
					// Only buttons with an action get a click listener; the action map is passed
					// to the callback along with the page index.
					if (action != null) {
						Log.d(TAG, "*** button action: " + action);
						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (mCallbackRef != null && mCallbackRef.get() != null) {
									mCallbackRef.get().onHeaderClick(position, action);
				    			}
							}});
					}
					
					layoutButtons.addView(button, button_params);
					
				}
				layoutMain.addView(layoutButtons, params);
			}
		}
		
		// icons
		@SuppressWarnings("unchecked")
		Map<String, Object> mapIcons = item.getIcons();
		Log.d(TAG, "*** icons: " + mapIcons);
		if (mapIcons != null) {
			@SuppressWarnings("unchecked")
			Map<String, Object> layoutMap = (Map<String, Object>) mapIcons.get("layout");
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> icons = (List<Map<String, Object>>) mapIcons.get("items");
			
			// Icons use the same row setup as buttons: horizontal unless the layout map changes
			// it, with each icon given full width.
			LinearLayout layoutButtons = new LinearLayout(mContext);
			layoutButtons.setOrientation(LinearLayout.HORIZONTAL);
			
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if (layoutMap != null) {
				HeaderViewUtil.setLinearLayout(mContext, layoutButtons, params, layoutMap);
			}
			
			if (icons != null) {
				for (Map<String, Object> mapIcon : icons) {
					
					
					LinearLayout.LayoutParams button_params = new LinearLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					
					@SuppressWarnings("unchecked")
					Map<String, Object> imageMap = (Map<String, Object>) mapIcon.get("image");
					@SuppressWarnings("unchecked")
					Map<String, Object> style = (Map<String, Object>) mapIcon.get("style");
					@SuppressWarnings("unchecked")
					final Map<String, Object> action = (Map<String, Object>) mapIcon.get("action");
					
					
					ImageView imageView = new ImageView(mContext);
					
					// The image map is read for every icon. Its default URL reaches the view only
					// through setIconStyle, so an icon without a style map is added with no image.
					String imgUrl = (String) imageMap.get("default");
					if (style != null) {
						HeaderViewUtil.setIconStyle(mContext, imageView, button_params, style, imgUrl);
					}
					
					if (action != null) {
						Log.d(TAG, "*** button action: " + action);
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (mCallbackRef != null && mCallbackRef.get() != null) {
									mCallbackRef.get().onHeaderClick(position, action);
				    			}
							}});
					}
					layoutButtons.addView(imageView, button_params);
					
				}
				layoutMain.addView(layoutButtons, params);
			}
		}
		
		
		// The page view is added to the container and returned as the key that isViewFromObject
		// and destroyItem receive.
		container.addView(itemView);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((LinearLayout) object);
	}

}
