/*
 * Renders one selector cell of a control-panel grid and turns touches on its image into talk (TX)
 * and listen (RX) state changes. The constructor inflates one of three layouts chosen by a size
 * preference. updateSelector and updateSelectorImage pick state graphics from the selector
 * descriptor and the client's connection state. setTouchListener classifies each touch by
 * horizontal position and starts a 200 ms hold timer on press. On release it either toggles state
 * at once or decides whether a latched selector should be released. updateNodeState flips TX and
 * RX, notifies the GridItemListener and redraws, and SelectorTouchEventHandler calls it when the
 * hold timer fires.
 */
package com.lorlelio.vcom.android.controlpanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlelio.vcom.android.R;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.network.Client;
import com.lorvidex.vcom.library.types.LabelInfo;
import com.util.UserMotion;

import java.lang.ref.WeakReference;

public class SelectorGridItem extends RelativeLayout {

	 // Defines
	private static final String LOG_TAG = "SelectorGridItem";
	
	// Declares
	protected GridItemListener mGridItemListener;
	protected Client mClient;
	/**
	 * Supplies the image resource ids for every state image drawn here and applies the whole-item
	 * state graphics.
	 */
	protected SelectorGraphicsUtil mSelectorResourceTracker;
	
	/**
	 * Shared by every grid item. A hold timer sets it from its own thread when a press lasts 200
	 * ms, and the UI thread clears it at the end of a release or cancel. Other code reads it
	 * through isSelectorPressed.
	 */
	private static boolean selectorPressed = false;
	/**
	 * Cast from the descriptor given to the constructor and read by getSelectorType. The update
	 * and touch methods work on the descriptor passed to them instead.
	 */
	protected ClientSelectorDescriptor mSelectorDescriptor;
	protected LabelInfo mLabelInfo;
	
	/**
	 * Passed through unchanged to every state-graphics update.
	 */
	protected Version mVersion;

	public static boolean isSelectorPressed() {
		return selectorPressed;
	}
	
	/**
	 * Time and touch zone of the last activation or scroll decision. Both this class and
	 * SelectorTouchEventHandler write it, and a release reads it to apply the 250 ms latch rule.
	 */
	protected UserMotion mLastUserMotion;

	/**
	 * Callbacks through which a grid item reports to its owner. Each delta argument is +1 when a
	 * selector turns on and -1 when it turns off.
	 */
	public interface GridItemListener {
		public void onGridItemRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
		public void onGridItemDataSetChanged();
		public void onGridItemTalkOn(int delta, ClientSelectorDescriptor descriptor);
		public void onGridItemListenOn(int delta);
		public void onGridItemUpdateAudioTx();
		public void onGridItemSendSelectorState(ClientSelectorDescriptor descriptor, boolean isTx);
	}
	
	/**
	 * Constructor for a SelectorGridItem 
	 * 
	 * Initializes state variables, inflates the grid item layout, and sets the selector name
	 * 
	 * @param context
	 * @param attrs
	 * @param gridItemListener
	 * @param client
	 * @param selectorDescriptor
	 * @param labelInfo
	 * @param selectorResourceTracker
	 * @param version
	 */
	public SelectorGridItem(Context context,
							  AttributeSet attrs,
							  GridItemListener gridItemListener,
							  Client client,
							  SelectorDescriptor selectorDescriptor,
							  LabelInfo labelInfo,
							  SelectorGraphicsUtil selectorResourceTracker,
							  Version version) {
		super(context, attrs);
		
		mGridItemListener = gridItemListener;
		this.mClient = client;
		this.mSelectorResourceTracker = selectorResourceTracker;
		// Throws ClassCastException if the descriptor is not a ClientSelectorDescriptor.
		this.mSelectorDescriptor = (ClientSelectorDescriptor) selectorDescriptor;
		mLabelInfo = labelInfo;
		this.mVersion = version;
		
		RelativeLayout grid_item = null;
		TextView textViewSelectorName = null;
		
		int layoutId = R.layout.grid_item_lorlelio;
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing preference defaults to medium. Any stored value other than small or medium
		// selects the large layout.
		String lorlelioButtonSize = sharedPref.getString(getResources().getString(R.string.pref_ui_button_size), "medium");
		if (lorlelioButtonSize.equals("small")) {
			layoutId = R.layout.grid_item_lorlelio_small;
		}
		else if (lorlelioButtonSize.equals("medium")) {
			layoutId = R.layout.grid_item_lorlelio;
		}
		else {
			layoutId = R.layout.grid_item_lorlelio_large;
		}
		
		LayoutInflater mInflater;
	    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With this item as root the layout is attached to it and this item is returned, so
		// grid_item and this find the same child views.
		grid_item = (RelativeLayout) mInflater.inflate(layoutId, this);
		
		textViewSelectorName = (TextView) grid_item.findViewById(R.id.textViewSelectorName);
		setSelectorName(textViewSelectorName, selectorDescriptor, labelInfo);
		
	} // SelectorGridItem
	
	protected void setSelectorName(TextView textViewSelectorName, SelectorDescriptor selectorDescriptor, LabelInfo labelInfo) {
		textViewSelectorName.setText(ConfigurationData.getLabelSelectorName(selectorDescriptor, labelInfo));
	} // setSelectorName(TextView, SelectorDescriptor, LabelInfo)

	/**
	 * Updates the selector name, selector state graphics and button image
	 * 
	 * @param selectorDescriptor
	 * @param labelInfo
	 */
	@SuppressLint("NewApi")
	public void updateSelector(ClientSelectorDescriptor selectorDescriptor, LabelInfo labelInfo) {
		final ConfigurationData configurationData = this.mClient.getConfigurationData();
		configurationData.getUserInterfaceOptions();

		TextView textViewSelectorName = (TextView) this.findViewById(R.id.textViewSelectorName);
		setSelectorName(textViewSelectorName, selectorDescriptor, labelInfo);
		
		// Spacers get no state graphic, but updateSelectorImage below still draws the spacer
		// image.
		if (!selectorDescriptor.isSpacer()) {
			// A disconnected label shows the disabled state whatever its voice activity.
			if (!this.mClient.isConnected(labelInfo)) {
				this.mSelectorResourceTracker.updateSelector(SelectorGraphicsUtil.SelectorState.DISABLED, this, configurationData, mVersion);
			} else {
				if (configurationData.getClientOptions().isShowVoiceActivityIndication() 
						&& selectorDescriptor.isVoiceActive()) {
					// A talk selector whose label has a non-blank listen-only name shows plain
					// active, while voice activity on any other selector shows voice-active.
					if (labelInfo.getSelectorListenOnlyName().trim().length() == 0
							|| !selectorDescriptor.selectorType.equals(SelectorType.TALK)) {
						this.mSelectorResourceTracker.updateSelector(SelectorGraphicsUtil.SelectorState.VOICE_ACTIVE, this, configurationData, mVersion);
					} else {
						this.mSelectorResourceTracker.updateSelector(SelectorGraphicsUtil.SelectorState.ACTIVE, this, configurationData, mVersion);
					}					
				} else {
					this.mSelectorResourceTracker.updateSelector(SelectorGraphicsUtil.SelectorState.ACTIVE, this, configurationData, mVersion);
				}
			}
		}

		ImageView imageViewSelector = (ImageView)this.findViewById(R.id.imgViewSelector);
		assert(imageViewSelector != null);
		// If the label has disconnected, this redraw also switches TX and RX off and notifies the
		// listener.
		updateSelectorImage(selectorDescriptor, labelInfo, imageViewSelector, true);
	} // updateSelector(SelectorDescriptor, LabelInfo)
	
	/**
	 * Updates the button TX and RX graphics on the grid item
	 * 
	 * If the node is spaced, it will set a blank graphic with the vcom background.
	 * If the node is not connected, the node RX and TX state will be turned off.
	 * If there is a valid connection, the button RX and TX state is reflected in the
	 * button image
	 * 
	 * @param selectorDescriptor SelectorDescriptor that is used to determine button graphic
	 * @param labelInfo LabelInfo used to determine connection status with client object
	 * @param imageViewSelector ImageView resouce for grid view item
	 * @param isTx flag to indicate if action occurred on TX part of button(false=RX part of button)
	 */
	protected void updateSelectorImage(ClientSelectorDescriptor selectorDescriptor, LabelInfo labelInfo, ImageView imageViewSelector, boolean isTx) {
		if (selectorDescriptor.isSpacer()) {
			// This zone is a spacer
			imageViewSelector.setBackgroundColor(getResources().getColor(R.color.vcom_background));
			imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorSpacer()));
		} else {
			if (this.mClient.isConnected(labelInfo)) {
				updateNodeTxRxImage(imageViewSelector, selectorDescriptor);
			} else {
				// Turn off the selector
				if (selectorDescriptor.isTxOn()) {
					selectorDescriptor.setTxOn(false);
					// Notify the listener and send the selector state
					this.mGridItemListener.onGridItemTalkOn(-1, selectorDescriptor);
					this.mGridItemListener.onGridItemSendSelectorState(selectorDescriptor, true);
				}
				if (selectorDescriptor.isRxOn()) {
					selectorDescriptor.setRxOn(false);
					this.mGridItemListener.onGridItemListenOn(-1);
					this.mGridItemListener.onGridItemSendSelectorState(selectorDescriptor, false);
				}
				imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorDisabled()));
			}

		}
	}  // updateSelectorImage(SelectorDescriptor, LabelInfo, ImageView, boolean)
	
	/**
	 * Update the imageView resource to reflect the current TX and RX states for the Lorlelio
	 * selector
	 * 
	 * @param imageViewSelector ImageView reserouce to update for button
	 * @param selectorDescriptor SelectorDescriptor used to determine current TX, RX, and call notification states
	 */
	protected void updateNodeTxRxImage(final ImageView imageViewSelector, ClientSelectorDescriptor selectorDescriptor) {
		// The image depends only on the descriptor's type and its TX, RX and call-notification
		// flags, and spacers share the listen branch.
		switch (selectorDescriptor.selectorType) {
		case SPACER:
		case LISTEN:
			if (selectorDescriptor.isRxOn()) {
				imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorListenActive()));
			} else {
				imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorListenInactive()));
			}
			break;
		case TALK:
			// A pending call on a talk selector that is not transmitting shows an animation. The
			// cast requires the referenced drawable to be an AnimationDrawable, and start begins
			// its frames.
			if (selectorDescriptor.isCallNotificationActive() && !selectorDescriptor.isTxOn()) {
				imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceAnimCallNotificationTalk()));
				AnimationDrawable frameAnimation = (AnimationDrawable) imageViewSelector.getDrawable();
				frameAnimation.start();
			} else {
				if (selectorDescriptor.isTxOn()) {
					imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorTalkActive()));
				} else {
					imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorTalkInactive()));
				}
			}
			break;
		case TALK_LISTEN:
			// Each of the four TX/RX combinations maps to its own image, and a call notification
			// switches the RX-on and both-off cases to animated versions.
			if (selectorDescriptor.isTxOn() && selectorDescriptor.isRxOn()) {
				imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorTalkListenActive()));
			} else if (selectorDescriptor.isTxOn() && !selectorDescriptor.isRxOn()) {
				imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorTalkListenTalkActive()));
			} else if (!selectorDescriptor.isTxOn() && selectorDescriptor.isRxOn()) {
				if (selectorDescriptor.isCallNotificationActive()) {
					imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceAnimCallNotificationTalkListenListenActive()));
					AnimationDrawable frameAnimation = (AnimationDrawable) imageViewSelector.getDrawable();
					frameAnimation.start();
				} else {
					imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorTalkListenListenActive()));
				}
			} else {
				if (selectorDescriptor.isCallNotificationActive() && !selectorDescriptor.isTxOn()) {
					imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceAnimCallNotificationTalkListenListenInactive()));
					AnimationDrawable frameAnimation = (AnimationDrawable) imageViewSelector.getDrawable();
					frameAnimation.start();
				} else {
					imageViewSelector.setImageDrawable(getResources().getDrawable(this.mSelectorResourceTracker.getResourceSelectorTalkListenInactive()));
				}
			}
			break;
		default:
			break;
		}
	}  // updateNodeTxRxImage(ImageView, SelectorDescriptor)
	
	/**
	 * Sets up a on touch listener to simulate PTT for talk and talk listen buttons, continuous
	 * latch for talk listen buttons, and continuous listen for listen buttons. 
	 * 
	 * @param selectorDescriptor used to determine selector information
	 * @param labelInfo used determine connection state
	 */
	public void setTouchListener(final ClientSelectorDescriptor selectorDescriptor, final LabelInfo labelInfo) {
		
		// Maps a pointer id to its hold-timer thread and lives as long as this listener, so it
		// persists across touches on this selector. Only pointer index 0 is read, so the key is
		// always the first pointer's id.
		final SparseArray<Thread> threadMap = new SparseArray<Thread>();
		ImageView imageViewSelector = (ImageView)this.findViewById(R.id.imgViewSelector);
		imageViewSelector.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				final SelectorTouchEventHandler touchEventHandler;
				final UserMotion.SelectorTouchType touchType;
								
				// Touches are consumed but ignored when there is no client, the label is
				// disconnected or the selector is locked.
				if (SelectorGridItem.this.mClient != null && SelectorGridItem.this.mClient.isConnected(labelInfo) && !selectorDescriptor.isLocked()) {
					final ImageView localImageViewSelector = (ImageView) v;
					final int increment;
										
					// Determine if the split zone tx/rx option is enabled
					final boolean isSplitSelectorCenterZone = SelectorGridItem.this.mClient.getConfigurationData().getClientOptions().isSplitSelectorCenterZone();
					
					boolean returnFlag = false;

					// Split mode cuts a talk-listen image into thirds. With a width of 300 the
					// increment is 100, so x 50 gives RX, x 150 gives SPLIT and x 250 gives TX.
					// Both x 100 and x 200 fall into SPLIT because the two tests are strict.
					if (isSplitSelectorCenterZone && selectorDescriptor.selectorType.equals(SelectorType.TALK_LISTEN)) {
						increment = localImageViewSelector.getWidth() / 3;
						if (event.getX() < increment) {
							touchType = UserMotion.SelectorTouchType.RX;
						} else if (event.getX() > (2 * increment)) {
							touchType = UserMotion.SelectorTouchType.TX;
						} else {
							touchType = UserMotion.SelectorTouchType.SPLIT;
						}
					} else {
						// Otherwise the image is halved: with a width of 300, x 150 and above
						// gives TX and anything below gives RX. Talk-only and listen-only
						// selectors record the zone, but updateNodeState ignores it for them.
						increment = localImageViewSelector.getWidth() / 2;
						if (event.getX() >= increment) {
							touchType = UserMotion.SelectorTouchType.TX;
						} else {
							touchType = UserMotion.SelectorTouchType.RX;
						}
					}
					
					final int action = event.getAction();
					returnFlag = true;
					
					final int pointerIndex = 0;
					final int pointerId = event.getPointerId(pointerIndex);
					
					// A new handler is built for each event so that it captures that event's zone,
					// but only the one built on ACTION_DOWN reaches the hold timer. It is created
					// on the UI thread, so the timer's messages are handled there.
					touchEventHandler = new SelectorTouchEventHandler(touchType, 
							localImageViewSelector, 
							selectorDescriptor, 
							labelInfo,
							mLastUserMotion, new WeakReference<SelectorGridItem>(SelectorGridItem.this));
					
					switch (action &  MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						Log.d(LOG_TAG, "ACTION_DOWN");
						
						SelectorGridItem.this.mGridItemListener.onGridItemRequestDisallowInterceptTouchEvent(true); // While the user is interacting with the selector, don't allow any parent view to scroll
						
						// If the press is held 200 ms without interruption, the timer activates
						// the selector through the handler. If a release or a move outside the
						// view interrupts it first, the handler gives scrolling back to the parent
						// instead.
						Thread holdTimer = new Thread() {
							
							@Override
							public void run() {
								boolean interrupted = false;
								try {
									Thread.sleep(200);			
								} catch (InterruptedException e) {
									interrupted = true;
								}
								
								if (!interrupted) {	// Delay reached w/o being interrupted, so initiate selector
									selectorPressed = true;
									touchEventHandler.sendEmptyMessage(SelectorTouchEventHandler.MSG_ACTIVATE_SELECTOR);	
								} else {
									touchEventHandler.sendEmptyMessage(SelectorTouchEventHandler.MSG_SCROLL_GRID);
								}						
							}
							
						};
						
						// Replaces any earlier timer stored for the same pointer id.
						threadMap.put(pointerId, holdTimer);
							
						holdTimer.start();		
						
						Log.d(LOG_TAG, "created thread for key pointerId = " + pointerId);
						break;
					}
					case MotionEvent.ACTION_CANCEL:
						Log.d(LOG_TAG, "ACTION_CANCEL");
						// Continue into up...
					case MotionEvent.ACTION_UP: {
						Log.d(LOG_TAG, "ACTION_UP");
						
						// A live timer means the press lasted under 200 ms. It is interrupted and
						// the tap toggles the touched zone at once (both zones for SPLIT), stamped
						// with the current time. The scroll message queued by the interrupted
						// timer later replaces that stamp with a null touch type.
						if (threadMap.get(pointerId) != null && threadMap.get(pointerId).isAlive()) {
							Log.d(LOG_TAG, "thread is still going, attempting to interrupt");								
							threadMap.get(pointerId).interrupt();
							
							if (touchType.equals(UserMotion.SelectorTouchType.SPLIT)) {
								updateNodeState(localImageViewSelector, UserMotion.SelectorTouchType.TX, selectorDescriptor, labelInfo);
								updateNodeState(localImageViewSelector, UserMotion.SelectorTouchType.RX, selectorDescriptor, labelInfo);
							} else {
								updateNodeState(localImageViewSelector, touchType, selectorDescriptor, labelInfo);
							}
													
							mLastUserMotion = new UserMotion(System.currentTimeMillis(), touchType);
						} else {
							// Returning here skips both the clearing of selectorPressed and the
							// data-set notification below.
							if (mLastUserMotion == null || mLastUserMotion.touchType == null) {
								Log.d(LOG_TAG, "Last user touchType was null");
								return true;
							}
						}
						
						// After activation, a selector that is still on is turned off
						// (push-to-talk) when latching is disabled or more than 250 ms have passed
						// since the last motion. For example, a tap stamps its time just before
						// this check and stays latched, while a hold activated at 200 ms and
						// released at 900 ms turns off. Listen selectors ignore the latch-disable
						// flags.
						switch (selectorDescriptor.selectorType) {
						case TALK: {
							if (selectorDescriptor.isTxOn()) {
								if (selectorDescriptor.latchDisable || labelInfo.getSettings().latchDisable || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
									updateNodeState(localImageViewSelector, touchType, selectorDescriptor, labelInfo);
								}
							}
							break;
						}
						case LISTEN: {
							if (selectorDescriptor.isRxOn()) {
								if ((System.currentTimeMillis() - mLastUserMotion.timeStampMillis > 250)) {
									updateNodeState(localImageViewSelector, touchType, selectorDescriptor, labelInfo);
								}
							}
							break;
						}
						case TALK_LISTEN: {
							// Talk-listen releases by the last motion's zone rather than this
							// event's, so a finger that drifted across zones still releases what
							// it activated.
							UserMotion.SelectorTouchType lastTouchType = mLastUserMotion.touchType;
							if (lastTouchType.equals(UserMotion.SelectorTouchType.SPLIT)) {
								if (selectorDescriptor.isTxOn()) {
									if (selectorDescriptor.latchDisable || labelInfo.getSettings().latchDisable || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
										updateNodeState(localImageViewSelector, UserMotion.SelectorTouchType.TX, selectorDescriptor, labelInfo);
									}									
								}
								
								if (selectorDescriptor.isRxOn()) {
									if ((System.currentTimeMillis() - mLastUserMotion.timeStampMillis > 250)) {
										updateNodeState(localImageViewSelector, UserMotion.SelectorTouchType.RX, selectorDescriptor, labelInfo);
									}
								}
							} else if (lastTouchType.equals(UserMotion.SelectorTouchType.TX)) {
								if (selectorDescriptor.isTxOn()) {
									if (selectorDescriptor.latchDisable || labelInfo.getSettings().latchDisable || (System.currentTimeMillis() - mLastUserMotion.timeStampMillis) > 250) {
										updateNodeState(localImageViewSelector, UserMotion.SelectorTouchType.TX, selectorDescriptor, labelInfo);
									}
								} 						
							} else {
								if (selectorDescriptor.isRxOn()) {
									if ((System.currentTimeMillis() - mLastUserMotion.timeStampMillis > 250)) {
										updateNodeState(localImageViewSelector, lastTouchType, selectorDescriptor, labelInfo);
									}
								}
							}
							break;
						}
						default:
							break;
						}
						
						selectorPressed = false;
						
						// The owner is asked to refresh after every release or cancel that reaches
						// this point.
						mGridItemListener.onGridItemDataSetChanged();
						
						break;
					}
					case MotionEvent.ACTION_MOVE:
						Log.d(LOG_TAG, "ACTION_MOVE");
						
							// Dragging outside the view's bounds before 200 ms cancels the hold,
							// so the gesture becomes a scroll. Once the timer has finished,
							// leaving the bounds only logs a warning.
							if (event.getX() < 0 || event.getX() > v.getWidth() || event.getY() < 0 || event.getY() > v.getHeight()) {
								if (threadMap.get(pointerId) != null && threadMap.get(pointerId).isAlive()) {
									Log.d(LOG_TAG, "ACTION_MOVE: Trying to interrupt thread");
									threadMap.get(pointerId).interrupt();
								} else {
									Log.w(LOG_TAG, "ACTION_MOVE: thread not found in map");
								}
							}						
						break;
					}
									
					// Only the return value depends on the action: cancel returns false, while
					// down, up and move keep the true set above.
					switch (action &  MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						// Continue into down...
					case MotionEvent.ACTION_DOWN:
						returnFlag = true;
						break;
					case MotionEvent.ACTION_CANCEL:
						returnFlag = false;
						break;				
					}
					
					return returnFlag;
				}
				
				// Ignored touches are still consumed.
				return true;
			}					
	    });		
	} // setTouchListener		
			
	/**
	 * Updates the TX and RX state of the selector base on selector type 
	 * 
	 * Flips the desired TX and RX state, and updates SelectorDescriptor state along with
	 * gridview button graphic
	 * 
	 * @param localImageViewSelector ImageView for button
	 * @param touchType SelectorTouchType of where the selector was touched
	 * @param selectorDescriptor SelectorDescriptor holding status about the selector node
	 * @param labelInfo LabelInfo with selector information
	 */
	protected void updateNodeState(ImageView localImageViewSelector, UserMotion.SelectorTouchType touchType, ClientSelectorDescriptor selectorDescriptor,
			LabelInfo labelInfo) {
		// Flips TX and/or RX depending on type and zone, reports each change as +1 or -1, sends
		// the selector state and redraws. The deltas are computed after the flip, so the listener
		// sees the new state.
		switch (selectorDescriptor.selectorType) {
		case TALK: {
			// An active call notification is cleared when TX is about to turn off.
			if (selectorDescriptor.isTxOn() && selectorDescriptor.isCallNotificationActive()) {
				selectorDescriptor.setCallNotificationActive(false);
			}
			
			selectorDescriptor.flipTxState();
						
			this.mGridItemListener.onGridItemTalkOn(selectorDescriptor.isTxOn() ? 1 : -1, selectorDescriptor);
			this.mGridItemListener.onGridItemUpdateAudioTx();

			this.mGridItemListener.onGridItemSendSelectorState(selectorDescriptor, true);
			
			updateSelectorImage(selectorDescriptor, labelInfo, localImageViewSelector, true);
			
			break;
		}
		case LISTEN: {
			selectorDescriptor.flipRxState();
			this.mGridItemListener.onGridItemListenOn(selectorDescriptor.isRxOn() ? 1 : -1);

			this.mGridItemListener.onGridItemSendSelectorState(selectorDescriptor, false);
			
			updateSelectorImage(selectorDescriptor, labelInfo, localImageViewSelector, false);
			
			break;
		}
		case TALK_LISTEN: {
			
			// SPLIT toggles both TX and RX in one call, while callers that pass TX and then RX
			// toggle each one once.
			if (touchType.equals(UserMotion.SelectorTouchType.TX) || touchType.equals(UserMotion.SelectorTouchType.SPLIT)) {
				if (selectorDescriptor.isTxOn() && selectorDescriptor.isCallNotificationActive()) {
					selectorDescriptor.setCallNotificationActive(false);
				}
				
				selectorDescriptor.flipTxState();
				
				this.mGridItemListener.onGridItemTalkOn(selectorDescriptor.isTxOn() ? 1 : -1, selectorDescriptor);
				this.mGridItemListener.onGridItemUpdateAudioTx();
				
				this.mGridItemListener.onGridItemSendSelectorState(selectorDescriptor, true);
				
				updateSelectorImage(selectorDescriptor, labelInfo, localImageViewSelector, true);
			}
			
			if (touchType.equals(UserMotion.SelectorTouchType.RX) || touchType.equals(UserMotion.SelectorTouchType.SPLIT)) {
				selectorDescriptor.flipRxState();
				this.mGridItemListener.onGridItemListenOn(selectorDescriptor.isRxOn() ? 1 : -1);

				this.mGridItemListener.onGridItemSendSelectorState(selectorDescriptor, false);
				
				updateSelectorImage(selectorDescriptor, labelInfo, localImageViewSelector, false);
			}
			
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Reads the descriptor given to the constructor, not any passed to later updates.
	 */
	public SelectorType getSelectorType() {
		return mSelectorDescriptor.selectorType;
	}
	
	/**
	 * Converts a vcom3 color value decimal into a color int
	 * 
	 * The colorValue is the decimal color value.
	 * 
	 * The stored color in long format holds red in the lowest byte,
	 * followed by green and then blue.
	 * 
	 * @param ColorValue
	 * @return Color int in the ARGB format
	 */
	public static int getColorInt(long ColorValue) {
	    // For example, 0x336699 yields red 0x99, green 0x66 and blue 0x33. Bits above the lowest
	    // 24 are dropped, and Color.rgb sets alpha to 0xFF.
	    int Red = (int) ((ColorValue & 0xFF));
	    int Green = (int) ((ColorValue >> 8 & 0xFF));
	    int Blue = (int) ((ColorValue >> 16 & 0xFF ));
	    return Color.rgb(Red, Green, Blue);
	}	
}
