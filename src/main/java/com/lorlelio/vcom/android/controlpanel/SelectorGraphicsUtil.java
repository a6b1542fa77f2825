/*
 * Picks drawable resources, pixel paddings and colours for the control panel's selector grid
 * items, then repaints each item for its state. The constructor converts the padding sizes first
 * and stores them in static fields that every instance shares, then maps the style and size
 * strings to enums and picks a resource set. updateSelector sends each item to the modern or
 * classic painter and then always refreshes its legends, which read the shared paddings.
 * setBackground paints the GridView that holds the items, also by style.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;

public class SelectorGraphicsUtil
{
    /**
     * Side padding for the legends in pixels, one slot each for SMALL (index 0), MEDIUM (1) and
     * LARGE (2). It is static, so it is converted once and shared by every instance; null means no
     * conversion has run yet.
     */
    private static int[] mPaddingSide = null;

	/**
	 * Bottom padding for the legends in pixels, for each style; filled in the same pass as
	 * mPaddingSide and read only when the legends are updated.
	 */
	private static int mPaddingBottomClassic = 0;
	private static int mPaddingBottomModern = 0;

	/**
	 * The constructor sets this from the style string. The setters below replace only the enum
	 * values, not the resource ids chosen in the constructor, so a changed style keeps the other
	 * style's drawables.
	 */
	private UserInterfaceOptions.SelectorStyle mSelectorStyle;
	/**
	 * Stays null when the size string matches none of small, medium or large.
	 */
	private UserInterfaceOptions.SelectorSize mSelectorSize;

	// The enum class distinguishes between the different selector styles.
	// (classic and modern)
	public UserInterfaceOptions.SelectorStyle getSelectorStyle()
	{
		return mSelectorStyle;
	}

	public void setSelectorStyle(UserInterfaceOptions.SelectorStyle selectorStyle)
	{
		mSelectorStyle = selectorStyle;
	}

	// The enum class distinguishes between the different selector sizes.
	// (small, medium, large)
	public UserInterfaceOptions.SelectorSize getSelectorSize()
	{
		return mSelectorSize;
	}

	public void setSelectorSize(UserInterfaceOptions.SelectorSize selectorSize)
	{
		mSelectorSize = selectorSize;
	}

	/**
	 * Drawable ids chosen once by the constructor from the modern or classic set; the getters
	 * return them as stored.
	 */
	private int mResourceSelectorDisabled;
	private int mResourceSelectorListenActive;
	private int mResourceSelectorListenInactive;
	private int mResourceSelectorSpacer;
	private int mResourceSelectorTalkActive;
	private int mResourceSelectorTalkInactive;
	private int mResourceSelectorTalkListenActive;
	private int mResourceSelectorTalkListenInactive;
	private int mResourceSelectorTalkListenListenActive;
	private int mResourceSelectorTalkListenTalkActive;
	private int mResourceAnimCallNotificationTalk;
	private int mResourceAnimCallNotificationTalkListenListenActive;
	private int mResourceAnimCallNotificationTalkListenListenInactive;

	public int getResourceSelectorDisabled()
	{
		return mResourceSelectorDisabled;
	}

	public int getResourceSelectorListenActive()
	{
		return mResourceSelectorListenActive;
	}

	public int getResourceSelectorListenInactive()
	{
		return mResourceSelectorListenInactive;
	}

	public int getResourceSelectorSpacer()
	{
		return mResourceSelectorSpacer;
	}

	public int getResourceSelectorTalkActive()
	{
		return mResourceSelectorTalkActive;
	}

	public int getResourceSelectorTalkInactive()
	{
		return mResourceSelectorTalkInactive;
	}

	public int getResourceSelectorTalkListenActive()
	{
		return mResourceSelectorTalkListenActive;
	}

	public int getResourceSelectorTalkListenInactive()
	{
		return mResourceSelectorTalkListenInactive;
	}

	public int getResourceSelectorTalkListenListenActive()
	{
		return mResourceSelectorTalkListenListenActive;
	}

	public int getResourceSelectorTalkListenTalkActive()
	{
		return mResourceSelectorTalkListenTalkActive;
	}

	public int getResourceAnimCallNotificationTalk()
	{
		return mResourceAnimCallNotificationTalk;
	}

	public int getResourceAnimCallNotificationTalkListenListenActive()
	{
		return mResourceAnimCallNotificationTalkListenListenActive;
	}

	public int getResourceAnimCallNotificationTalkListenListenInactive()
	{
		return mResourceAnimCallNotificationTalkListenListenInactive;
	}

    /**
     * Converts fixed dp values to pixels with TypedValue.applyDimension and truncates them with an
     * int cast. For example, at density 1.5 the medium side padding of 7 dp gives 10.5, stored as
     * 10 px. The null check means only the first DisplayMetrics ever passed is used; later
     * instances reuse those pixels even if their metrics differ.
     */
    private void initPaddingValues(DisplayMetrics dm)
    {
        if (mPaddingSide == null)
        {
            mPaddingSide = new int[3];
	        
            // Array order must match the SMALL, MEDIUM, LARGE cases in updateSelectorLegends.
            final float dpClassicSelectorSmall = 5;
	        final float dpClassicSelectorMedium = 7;
	        final float dpClassicSelectorLarge = 10;

            mPaddingSide[0] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpClassicSelectorSmall, dm);
            mPaddingSide[1] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpClassicSelectorMedium, dm);
            mPaddingSide[2] = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpClassicSelectorLarge, dm);

            // Bottom padding is the same for every size; only the style decides it.
            final float dpClassicSelectorBottom = 6;
	        final float dpModernSelectorBottom = 2;
	        // convert dps to pixels
	        mPaddingBottomClassic = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpClassicSelectorBottom, dm);
	        mPaddingBottomModern = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpModernSelectorBottom, dm);
        }
    }
    
	/**
	 * Both strings must be non-null, because equalsIgnoreCase is called on them. Paddings are set
	 * up first because updateSelectorLegends indexes mPaddingSide.
	 */
	public SelectorGraphicsUtil(String selectorStyleString, String selectorSizeString, DisplayMetrics dm)
	{	
        initPaddingValues(dm);
        
		// Only "Modern" in any case selects the modern set; any other text, including an empty
		// string, falls through to CLASSIC.
		if (selectorStyleString.equalsIgnoreCase("Modern"))
		{
			mSelectorStyle = UserInterfaceOptions.SelectorStyle.MODERN;

			mResourceSelectorDisabled = R.drawable.btn_modernselector_disabled;
			mResourceSelectorListenActive = R.drawable.btn_modernselector_listen_active;
			mResourceSelectorListenInactive = R.drawable.btn_modernselector_listen_inactive;
			mResourceSelectorSpacer = R.drawable.btn_modernselector_spacer;
			mResourceSelectorTalkActive = R.drawable.btn_modernselector_talk_active;
			mResourceSelectorTalkInactive = R.drawable.btn_modernselector_talk_inactive;
			mResourceSelectorTalkListenActive = R.drawable.btn_modernselector_talklisten_bothactive;
			mResourceSelectorTalkListenInactive = R.drawable.btn_modernselector_talklisten_inactive;
			mResourceSelectorTalkListenListenActive = R.drawable.btn_modernselector_talklisten_listenactive;
			mResourceSelectorTalkListenTalkActive = R.drawable.btn_modernselector_talklisten_talkactive;

			mResourceAnimCallNotificationTalk = R.drawable.anim_list_call_notification_talk_modern;
			mResourceAnimCallNotificationTalkListenListenActive = R.drawable.anim_list_call_notification_talklisten_listen_active_modern;
			mResourceAnimCallNotificationTalkListenListenInactive = R.drawable.anim_list_call_notification_talklisten_listen_inactive_modern;
		}
		else
		{
			mSelectorStyle = UserInterfaceOptions.SelectorStyle.CLASSIC;

			mResourceSelectorDisabled = R.drawable.btn_selector_disabled;
			mResourceSelectorListenActive = R.drawable.btn_selector_listen_active;
			mResourceSelectorListenInactive = R.drawable.btn_selector_listen_inactive;
			mResourceSelectorSpacer = R.drawable.btn_selector_spacer;
			mResourceSelectorTalkActive = R.drawable.btn_selector_talk_active;
			mResourceSelectorTalkInactive = R.drawable.btn_selector_talk_inactive;
			mResourceSelectorTalkListenActive = R.drawable.btn_selector_talklisten_bothactive;
			mResourceSelectorTalkListenInactive = R.drawable.btn_selector_talklisten_inactive;
			mResourceSelectorTalkListenListenActive = R.drawable.btn_selector_talklisten_listenactive;
			mResourceSelectorTalkListenTalkActive = R.drawable.btn_selector_talklisten_talkactive;

			mResourceAnimCallNotificationTalk = R.drawable.anim_list_call_notification_talk;
			mResourceAnimCallNotificationTalkListenListenActive = R.drawable.anim_list_call_notification_talklisten_listen_active;
			mResourceAnimCallNotificationTalkListenListenInactive = R.drawable.anim_list_call_notification_talklisten_listen_inactive;
		}

		// Matched case-insensitively; a string that matches none of the three leaves mSelectorSize
		// unchanged.
		if (selectorSizeString.equalsIgnoreCase("small"))
			mSelectorSize = UserInterfaceOptions.SelectorSize.SMALL;
		else if (selectorSizeString.equalsIgnoreCase("medium"))
			mSelectorSize = UserInterfaceOptions.SelectorSize.MEDIUM;
		else if (selectorSizeString.equalsIgnoreCase("large"))
			mSelectorSize = UserInterfaceOptions.SelectorSize.LARGE;
	}

	/**
	 * For MODERN, a window background colour that isAlphaSet accepts is used as a flat colour;
	 * otherwise the control panel drawable is used. Any other style gets the fixed background
	 * colour resource. The annotations silence lint about the deprecated calls and the API-level
	 * split below.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public void setBackground(GridView gridView, Context applicationContext, UserInterfaceOptions userInterfaceConfigData)
	{
		switch (mSelectorStyle)
		{
		case MODERN:
			if (UserInterfaceOptions.isAlphaSet(userInterfaceConfigData.getArgbSelectorWindowBackground()))
			{
				gridView.setBackgroundColor(userInterfaceConfigData.getArgbSelectorWindowBackground());
			}
			else
			{
				// View.setBackground exists only from API 16 (JELLY_BEAN); older devices use the
				// deprecated setBackgroundDrawable with the same drawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					gridView.setBackground(applicationContext.getResources().getDrawable(R.drawable.background_controlpanel));
				else
					gridView.setBackgroundDrawable(applicationContext.getResources().getDrawable(R.drawable.background_controlpanel));
			}

			break;

		default:
			// classic
			gridView.setBackgroundColor(applicationContext.getResources().getColor(R.color.vcom_background));
			break;
		}
	}

	/**
	 * Hides both legends when the client options hide legends or the item is DISABLED. Otherwise
	 * it sets the padding and shows only the legends that fit the item's selector type. It is
	 * called by updateSelector after every repaint, and it may also be called on its own.
	 */
	public void updateSelectorLegends(SelectorState state, final SelectorGridItem selector, ConfigurationData configurationData)
	{
		final TextView textViewListenLegend = (TextView) selector.findViewById(R.id.textViewListenLegend);
		final TextView textViewTalkLegend = (TextView) selector.findViewById(R.id.textViewTalkLegend);

		if (configurationData.getClientOptions().isHideSelectorLegends() || state.equals(SelectorState.DISABLED))
		{
			textViewListenLegend.setVisibility(View.INVISIBLE);
			textViewTalkLegend.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Stays 0 when no size case matches, so the legends then get no side inset.
			int padding = 0;
			switch (mSelectorSize)
		    {
		    	case SMALL:
		    		padding = mPaddingSide[0];
		    		break;
		    	case MEDIUM:
		    		padding = mPaddingSide[1];
		    		break;
		    	case LARGE:
		    		padding = mPaddingSide[2];
		    		break;
				default:
					break;
		    }

			UserInterfaceOptions uiOptions = configurationData.getUserInterfaceOptions();
			int bottomPadding = 0;
			final int legendTextColor;
			// Modern legends take the configured normal text colour. Classic legends use the same
			// fixed ARGB literal as the classic ACTIVE text.
			if (mSelectorStyle.equals(UserInterfaceOptions.SelectorStyle.MODERN))
			{
				bottomPadding = mPaddingBottomModern;
				legendTextColor = uiOptions.getArgbNormalTextForeground();
			}
			else
			{
				bottomPadding = mPaddingBottomClassic;
				legendTextColor = 0xfff7f431;
			}

			// The same side padding goes on the right of the talk legend and on the left of the
			// listen legend. Both legends share the style's bottom padding.
			textViewTalkLegend.setPadding(0, 0, padding, bottomPadding);
			textViewListenLegend.setPadding(padding, 0, 0, bottomPadding);
			
			// TALK_LISTEN shows both legends, LISTEN only the listen one and TALK only the talk
			// one; any other type hides both. The text colour is set only on legends that are
			// shown.
			if (selector.getSelectorType().equals(SelectorType.TALK_LISTEN) || selector.getSelectorType().equals(SelectorType.LISTEN))
		    {
		        textViewListenLegend.setVisibility(View.VISIBLE);
		        textViewListenLegend.setTextColor(legendTextColor);
		    }
		    else
		    {
		    	textViewListenLegend.setVisibility(View.INVISIBLE);
		    }
		    
		    if (selector.getSelectorType().equals(SelectorType.TALK_LISTEN) || selector.getSelectorType().equals(SelectorType.TALK))
		    {
		    	textViewTalkLegend.setVisibility(View.VISIBLE);
		    	textViewTalkLegend.setTextColor(legendTextColor);
		    }
		    else
		    {
		    	textViewTalkLegend.setVisibility(View.INVISIBLE);
		    }
		}
	}

	/**
	 * Any style other than CLASSIC is painted the modern way. Legends are refreshed after the main
	 * paint, so one call keeps both in step with the state.
	 */
	public void updateSelector(SelectorState state, final SelectorGridItem selector, ConfigurationData configurationData, Version version)
	{
		switch (mSelectorStyle)
		{
		case CLASSIC:
			updateSelectorClassic(state, mSelectorSize, selector, configurationData, version);
			break;

		default:
			// MODERN STYLE IS DEFAULT
			updateSelectorModern(state, selector, configurationData, version);
			break;
		}

		updateSelectorLegends(state, selector, configurationData);
	}

	/**
	 * Shows or hides the background image and sets colours on the name text and on the item
	 * itself. Each branch sets the values that other states change, because the same item view is
	 * repainted as its state moves between ACTIVE, VOICE_ACTIVE and DISABLED.
	 */
	private static void updateSelectorModern(SelectorState state, SelectorGridItem selector, ConfigurationData configurationData, Version version)
	{
		final TextView textView = (TextView) selector.findViewById(R.id.textViewSelectorName);
		final ImageView imgViewBackground = (ImageView) selector.findViewById(R.id.imgViewSelectorBackground);
		
		UserInterfaceOptions uiOptions = configurationData.getUserInterfaceOptions();

		switch (state)
		{
		case ACTIVE:
            // text color
            textView.setTextColor(uiOptions.getArgbNormalTextForeground());

            // With a background color passing isAlphaSet, the flat color replaces the background
            // image. Otherwise the image is shown again and the selector background that
            // VOICE_ACTIVE set is cleared.
            if (UserInterfaceOptions.isAlphaSet(uiOptions.getArgbNormalTextBackground()))
            {
                textView.setBackgroundColor(Color.TRANSPARENT);
                selector.setBackgroundColor(uiOptions.getArgbNormalTextBackground());
                imgViewBackground.setVisibility(View.INVISIBLE);
            }
            else
            {
                selector.setBackgroundColor(Color.TRANSPARENT);
                imgViewBackground.setVisibility(View.VISIBLE);
            }

			break;

		case VOICE_ACTIVE:
			// The image is hidden so the flat colour behind the text shows.
			imgViewBackground.setVisibility(View.INVISIBLE);
			textView.setBackgroundColor(Color.TRANSPARENT);
			
			// Servers at or above the version threshold send their own highlight colours in the
			// user interface options. Older servers fall back to the system option colours.
			if(version.getServerVersion() >= Version.MIN_SERVER_VERSION_USER_INTERFACE_SETTINGS)
			{
				textView.setTextColor(uiOptions.getArgbIlluminateTextForeground());
				selector.setBackgroundColor(uiOptions.getArgbIlluminateTextBackground());
			}
			else
			{
				// If either colour is nonzero, both are converted with getColorInt and used, even
				// when the other one is 0. Only when both are 0 does the fixed black-on-white pair
				// apply.
				if(configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor() != 0
						|| configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor() != 0)
				{
					textView.setTextColor(SelectorGridItem.getColorInt(configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor()));
					selector.setBackgroundColor(SelectorGridItem.getColorInt(configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor()));
				}
				else
				{
					textView.setTextColor(Color.BLACK);
					selector.setBackgroundColor(Color.WHITE);
				}
			}
			break;

		// Any state other than ACTIVE and VOICE_ACTIVE, that is DISABLED, lands here. GONE removes
		// the image from layout, whereas the other states only toggle it between VISIBLE and
		// INVISIBLE.
		default:
			// DISABLED
            // text color
            textView.setTextColor(uiOptions.getArgbDisableTextForeground());
			textView.setBackgroundColor(uiOptions.getArgbDisableTextBackground());
			selector.setBackgroundColor(uiOptions.getArgbDisableTextBackground());
			imgViewBackground.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Classic items never show the background image; they change only text colours, plus the item
	 * background when DISABLED. The voice-activity colours follow the same both-zero rule as the
	 * modern fallback, whatever the server version.
	 */
	private static void updateSelectorClassic(SelectorState state, UserInterfaceOptions.SelectorSize size, SelectorGridItem selector,
			ConfigurationData configurationData, Version version)
	{
        final TextView textView = (TextView) selector.findViewById(R.id.textViewSelectorName);
		final ImageView imgViewBackground = (ImageView) selector.findViewById(R.id.imgViewSelectorBackground);
        configurationData.getUserInterfaceOptions();

        imgViewBackground.setVisibility(View.GONE);

        switch (state)
        {
            case ACTIVE:
                // text color
                textView.setTextColor(0xfff7f431);
                textView.setBackgroundColor(Color.TRANSPARENT);
                break;

            case VOICE_ACTIVE:
                if(configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor() != 0
                        || configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor() != 0)
                {
                    textView.setTextColor(SelectorGridItem.getColorInt(configurationData.getSystemOptions().getDwVoiceActivityIndicationTextColor()));
                    textView.setBackgroundColor(SelectorGridItem.getColorInt(configurationData.getSystemOptions().getDwVoiceActivityIndicationBackgroundColor()));
                }
                else
                {
                    textView.setTextColor(Color.BLACK);
                    textView.setBackgroundColor(Color.WHITE);
                }
                break;

            // Reached for DISABLED; this is the only classic branch that sets the item's own
            // background colour, to a fixed ARGB literal.
            default:
                // DISABLED
                textView.setTextColor(0xffaaaaaa);
                textView.setBackgroundColor(Color.TRANSPARENT);
                selector.setBackgroundColor(0xff294963);
                break;
        }
        }
    
    /**
     * States the painters switch on. ACTIVE and VOICE_ACTIVE have their own cases, and everything
     * else is handled as DISABLED.
     */
    public enum SelectorState
    {
	    ACTIVE, 
	    DISABLED,
	    VOICE_ACTIVE
	}
}
