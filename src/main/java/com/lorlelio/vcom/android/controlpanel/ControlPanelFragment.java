package com.lorlelio.vcom.android.controlpanel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.lorlelio.vcom.android.ControlPanelActivity;
import com.lorlelio.vcom.android.Login;
import com.lorlelio.vcom.android.NetworkEventHandler;
import com.lorlelio.vcom.android.R;
import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.GeoMappingPosition;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ClientSelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.ConfigurationData;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorDescriptor;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.SelectorType;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.lorvidex.vcom.library.types.LabelInfo;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Control panel fragment that shows the selector grid, mic and speaker buttons, the volume bar and
 * the earpiece proximity lock, and reports location updates to the client.
 */
public class ControlPanelFragment extends Fragment implements SelectorGridItem.GridItemListener,
	SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener,
	GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener,
	LocationListener
{
	private static final String LOG_TAG = "ControlPanelFragment";

	private static final String KEY_FRAGMENT_CALL_WAITING = "key_fragment_call_waiting";

	// Computed in onViewCreated from the dip constants below.
	private static int buttonSizeSmallColumnWidthPx;
	private static int buttonSizeMediumColumnWidthPx;
	private static int buttonSizeLargeColumnWidthPx;

	private static final int BUTTON_SIZE_SMALL_COLUMN_WIDTH = 100; // dips
	private static final int BUTTON_SIZE_MEDIUM_COLUMN_WIDTH = 120; // dips
	private static final int BUTTON_SIZE_LARGE_COLUMN_WIDTH = 160; // dips

	/**
	 * The volume bar, volume keys and speakerphone changes all read and write this one stream.
	 */
	private static final int streamType = AudioManager.STREAM_VOICE_CALL; // stream type used for determining
																		  // volume level settings

	// Reference to main activity
	private ControlPanelFragmentListener mControlPanelListener;

	// Reference to the shared audio manager
	private AudioManager mAudioManager;
	// GridView that holds all the selectors
	private static GridView mGridView;

	// Reference to shared communication client
	// for all selector information
	private AndroidClient mClient;

	// Local list of selector descriptors for this client
	private CopyOnWriteArrayList<ClientSelectorDescriptor> mLocalSelectorList = new CopyOnWriteArrayList<ClientSelectorDescriptor>();
	// Local map of all local or call waiting selectors to
	// their actual selector graphic in the grid
	private HashMap<Short, SelectorGridItem> mLocalSelectorGridItemMap;

	private HashMap<Short, ClientSelectorDescriptor> mLocalSelectorMap;

	private AlertDialog alertLockDialog;

	private SelectorGraphicsUtil mSelectorGraphicsUtil;

	/**
	 * This flag is set only if microphone state is overridden via a manual button press.
	 * It will be true if the mic image is overridden by a button press
	 * and false if it's not. When false, the mic icon will be shown/hidden
	 * based on whether any talk selectors are on.
	 */
	private boolean mMicStateOverriden;

	/**
	 * Indicates the global microphone state. When false (off), all local transmits will be turned off. When true (on),
	 * local transmits can be turned on depending on their individual state.
	 */
	private boolean mMicEnabledDefault;
	/**
	 * Indicates the global speaker state. When false (off), all local audio receives are turned off. When true (on),
	 * local receives can be turned on depending on their individual state.
	 */
	private boolean mSpeakerEnabled;
	/** Indicates whether or not the speakerphone is currently being used as the playback device. */
	private boolean mSpeakerPhoneOn;

	/**
	 * Static, so the request outlives this instance. It is read and cleared in the next onResume.
	 */
	private static boolean mForceLogout = false;

	private Handler mHandlerBroadcastReceiver;

	private ImageView mImgViewMic;
	private ImageView mImgViewSpeaker;

	private CallWaitingFragment mFragmentCallWaiting = null;

	private boolean mHideDisabledSelectors;
	private boolean mHideSelectorLegends;
	private boolean mDataSetChanged;

	private boolean mBluetoothOn = false;
	private boolean showLegendSettingChangedFromServer = false;
	private boolean hideDisabledSelectorSettingChangedFromServer = false;

	private static SensorManager sensorManager;
	private static Sensor proximitySensor;
	private SeekBar mSeekBarVol;
	private ControlPanelBroadcastReceiver mControlPanelBroadcastReceiver;

	private LocationClient mLocationClient;

	private Version mVersion;

	// Container Activity must implement this interface
	public interface ControlPanelFragmentListener
	{
		public void onControlPanelLoggingOut();

		public void onSpeakerPhoneStateChanged(boolean speakerPhoneOn, boolean updateAudioSettings, boolean isInitializing);

		public void onLocationUpdated(Location loc);

	}

	/**
	 * Must be set before the server value is written to the preferences. The resulting
	 * onSharedPreferenceChanged call then does not echo the value back to the server.
	 */
	public void setShowLegendSettingChangedFromServer(boolean setting)
	{
		showLegendSettingChangedFromServer = setting;
	}

	public void setHideDisabledSelectorSettingChangedFromServer(boolean setting)
	{
		hideDisabledSelectorSettingChangedFromServer = setting;
	}

	/**
	 * The grid item map is always cleared. The descriptor map is cleared only when asked. The
	 * adapter reads the new list on its next refresh.
	 */
	public void setLocalSelectorList(CopyOnWriteArrayList<ClientSelectorDescriptor> selectorList,
		boolean clearCallWaitingSelectorMap)
	{
		Log.v(LOG_TAG, "selectorList.size = " + selectorList.size());

		mLocalSelectorGridItemMap.clear();
		if (clearCallWaitingSelectorMap)
		{
			mLocalSelectorMap.clear();
		}
		mLocalSelectorList = selectorList;
	}

	/**
	 * value is a delta applied to the listen count. Callers here pass 1 or -1.
	 */
	protected void modifyListenOn(int value)
	{
		if (mClient != null)
		{
			mClient.modifyListenOn(value);
		}
	}

	protected void modifyTalkOn(int value)
	{
		if (mClient != null)
		{
			mClient.modifyTalkOn(value);
		}
	}

	/**
	 * Handles cases where the selector type is talk or talk listen
	 *
	 * This method should only be called after a user touch event that changes the state of each selector.
	 *
	 * @param selectorDescriptor
	 *            the selectorDescriptor that changed state due to a user touch event
	 */
	protected void addTalkListen(ClientSelectorDescriptor selectorDescriptor, LabelInfo labelInfo)
	{
		// First, take care of receive aspects of this selector
		if (selectorDescriptor.isRxOn()
			&& (selectorDescriptor.selectorType.equals(SelectorType.LISTEN) || selectorDescriptor.selectorType
				.equals(SelectorType.TALK_LISTEN)))
		{
			sendSelectorState(selectorDescriptor, false);
			modifyListenOn(1);
		}

		// Now, take care of transmit aspects of this selector
		if (selectorDescriptor.isTxOn()
			&& (selectorDescriptor.selectorType.equals(SelectorType.TALK) || selectorDescriptor.selectorType
				.equals(SelectorType.TALK_LISTEN)))
		{
			sendSelectorState(selectorDescriptor, true);
			modifyTalkOn(1);
		}

		// this needs to be called after updating talk on number and must be
		// called for bulb talk
		if (selectorDescriptor.selectorType.equals(SelectorType.TALK)
			&& selectorDescriptor.isRxOn()
			&& labelInfo.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT))
		{
			// The condition already requires isRxOn(), so this always adds 1.
			modifyListenOn(selectorDescriptor.isRxOn() ? 1 : -1);
		}

	}

	/**
	 * The override flag is stored whatever micOn is. false lets the talk selector count drive the
	 * mic again.
	 */
	protected void setMicrophoneImage(boolean micOn, boolean overrideState)
	{
		mMicStateOverriden = overrideState;
		if (micOn)
		{
			mImgViewMic.setImageDrawable(getResources().getDrawable(R.drawable.btn_mic_on));
		}
		else
		{
			mImgViewMic.setImageDrawable(getResources().getDrawable(R.drawable.btn_mic_off));
		}
	}

	protected void setSpeakerImage(boolean speakerOn)
	{
		if (speakerOn)
		{
			mImgViewSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.btn_sound_on));
		}
		else
		{
			mImgViewSpeaker.setImageDrawable(getResources().getDrawable(R.drawable.btn_sound_off));
		}
	}

	/**
	 * Updates the NetworkEventHandler state and recording thread based on the supplied parameter
	 *
	 * @param isMicEnabled
	 *            the enabled state of the system-wide microphone
	 */
	protected void updateAudioTxThread(boolean isMicEnabled, int numTalkNodesOn)
	{
		// Recording runs only while the global mic is on and the talk count is nonzero.
		if (isMicEnabled && (numTalkNodesOn != 0))
		{
			Login.networkEventHandler.setRecording(true);
		}
		else
		{
			Login.networkEventHandler.setRecording(false);
		}
	}

	/**
	 * Network events are cut off from this fragment before the shutdown action and socket
	 * clearing. Audio routing is then restored so other apps get normal audio. The listener is
	 * told last, after mClient is null, so callbacks guarded by mClient do nothing.
	 */
	public void logout(boolean forced)
	{
		Log.v(LOG_TAG, "logout()");
		// We don't want anything running in the background while the login screen is displayed.
		Login.networkEventHandler.stopAudioRxTx();
		NetworkEventHandler.registerControlPanel(null);

		// set system connection state
		if (mClient != null)
		{
			mClient.doClientAction(ClientMessageType.ACTION_SHUTDOWN, null);
		}
		NetworkEventHandler.clearAudioSocket();

		// If Bluetooth was on, we need to stop it before leaving the control panel
		if (mBluetoothOn)
		{
			mAudioManager.stopBluetoothSco();
			mAudioManager.setBluetoothScoOn(false);
		}

		if (mSpeakerPhoneOn)
		{
			setSpeakerPhone(false);
		}

		// Restore the normal audio mode so that other apps can properly work with the audio APIs
		mAudioManager.setMode(AudioManager.MODE_NORMAL);

		if (mClient != null)
		{
			mClient = null;
		}

		mControlPanelListener.onControlPanelLoggingOut();
	}

	/**
	 * Keeps the broadcast receiver's speakerphone flag in step with the audio manager.
	 */
	private void setSpeakerPhone(boolean state)
	{
		mControlPanelBroadcastReceiver.setSpeakerPhoneOn(state);
		mAudioManager.setSpeakerphoneOn(state);
	}

	public void forceLogout(boolean displayWarningToastMessage)
	{
		Context context = getActivity().getApplicationContext();
		if (displayWarningToastMessage)
		{
			Toast.makeText(context, "Warning: connection to VCOM server has been lost", Toast.LENGTH_LONG).show();
		}
		logout(displayWarningToastMessage);
	}

	public static void setForceLogout(boolean value)
	{
		// When set, the next onResume() logs out instead of setting up the control panel.
		mForceLogout = value;
	}

	/**
	 * The bundle keys read here must match those written in onSaveInstanceState. A missing key
	 * reads as false.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.v(LOG_TAG, "onActivityCreated()");

		// Because the instance is retained, onCreate runs only once across activity recreation.
		// The member defaults set there are not reset.
		setRetainInstance(true); // tell Android not to destroy and recreate instances of this fragment as activities
									// are destroyed/recreated.

		/** Restore runtime state */
		if (savedInstanceState != null)
		{
			// Restore microphone state
			mMicStateOverriden = savedInstanceState.getBoolean("micStateOverriden");
			mMicEnabledDefault = savedInstanceState.getBoolean("micEnabledDefault");
			mSpeakerEnabled = savedInstanceState.getBoolean("speakerEnabled");
			mSpeakerPhoneOn = savedInstanceState.getBoolean("speakerPhoneOn");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.v(LOG_TAG, "onCreateView()");
		return inflater.inflate(R.layout.control_panel_lorlelio, container, false);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState)
	{
		super.onViewStateRestored(savedInstanceState);
		Log.v(LOG_TAG, "onViewStateRestored()");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		Log.v(LOG_TAG, "onViewCreated()");
		// Hold on to a reference of the application context
		Context context = getActivity().getApplicationContext();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		// Created on the thread running onViewCreated, so messages from the broadcast receiver are
		// handled there. A missing key reads as false and turns the speakerphone state off.
		mHandlerBroadcastReceiver = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle data = msg.getData();
				mSpeakerPhoneOn = data.getBoolean(ControlPanelBroadcastReceiver.SPEAKERPHONE_STATE);
				mControlPanelListener.onSpeakerPhoneStateChanged(mSpeakerPhoneOn, false, false);
			}
		};

		// Needs mAudioManager, which is assigned above, and the view returned by onCreateView.
		initVolumeBar(context);

		Bundle bundle = getArguments();
		if (bundle != null)
		{
			mSpeakerPhoneOn = bundle.getBoolean(ControlPanelActivity.KEY_USE_SPEAKERPHONE_ON_STARTUP);
			mVersion = (Version) bundle.getSerializable(ControlPanelActivity.KEY_APP_VERSION);
		}

		// control panel broadcast receiver initialization
		mControlPanelBroadcastReceiver = new ControlPanelBroadcastReceiver(mBluetoothOn,
			BluetoothAdapter.getDefaultAdapter(), mAudioManager, context, mHandlerBroadcastReceiver);

		Log.v(LOG_TAG, "Initializing proximity sensor...");
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		Log.v(LOG_TAG, "Setting up mic and speaker buttons/listeners...");
		mImgViewMic = (ImageView) view.findViewById(R.id.buttonMicrophone);
		mImgViewMic.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				if (mClient != null)
				{
					Integer numActiveTalkSelectors = (Integer) mClient.getClientData(
						ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null);
					if (mMicEnabledDefault)
					{
						if (Login.networkEventHandler.isRecording())
						{
							// stop recording
							Login.networkEventHandler.setRecording(false);
						}
					}
					else
					{
						// A disabled mic starts recording only if some talk selector is active.
						// Either way the state flips below and is marked as a manual override.
						if (numActiveTalkSelectors > 0)
						{
							if (!Login.networkEventHandler.isRecording())
							{
								// start recording again
								Login.networkEventHandler.setRecording(true);
							}
						}
					}
					// Swap button states, overriding any previous state
					mMicEnabledDefault = !mMicEnabledDefault;
					setMicrophoneImage(mMicEnabledDefault, true);
				}
			}
		});

		mImgViewSpeaker = (ImageView) view.findViewById(R.id.buttonSpeaker);
		mImgViewSpeaker.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				mSpeakerEnabled = !mSpeakerEnabled;
				setSpeakerImage(mSpeakerEnabled);
				Login.networkEventHandler.setPlaying(mSpeakerEnabled);

			}
		});

		mGridView = (GridView) view.findViewById(R.id.myGrid);

		Log.v(LOG_TAG, "Setting up preferences...");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
		// calculate the pixel value for the button sizes
		buttonSizeSmallColumnWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			BUTTON_SIZE_SMALL_COLUMN_WIDTH, getResources().getDisplayMetrics());
		buttonSizeMediumColumnWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			BUTTON_SIZE_MEDIUM_COLUMN_WIDTH, getResources().getDisplayMetrics());
		buttonSizeLargeColumnWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
			BUTTON_SIZE_LARGE_COLUMN_WIDTH, getResources().getDisplayMetrics());

		// Create warning dialog box for earpiece lock warning
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_lock_lock).setTitle(
					"Earpiece Proximity Lock Active");
		// Built with the activity, not the application context, because a dialog needs an activity
		// window.
		alertLockDialog = builder.create();

		startGeoMapping();

		addCallWaitingFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v(LOG_TAG, "onCreate()");

		Log.v(LOG_TAG, "Initializing member variables...");
		// Microphone is initialized as off, and settings are applied before
		// the call
		mMicEnabledDefault = false;
		mSpeakerEnabled = true;
		mDataSetChanged = false;

		// Initialize the local selector maps
		mLocalSelectorGridItemMap = new HashMap<Short, SelectorGridItem>();
		mLocalSelectorMap = new HashMap<Short, ClientSelectorDescriptor>();

		// logout, which the failed load below calls before onViewCreated, restores the audio mode through it.
		mAudioManager = (AudioManager) getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

		/** Initialize client communication */
		mClient = Login.getAndroidClient();
		if (mClient == null)
		{
			Log.e(LOG_TAG, "Client was null in onCreate");
		}
		else
		{
			if (loadSelectorsFromClient())
			{
				logout(false);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume()
	{
		super.onResume();
		Log.v(LOG_TAG, "onResume()");

		Context context = getActivity().getApplicationContext();

		// Consumes the static flag, so a logout requested while not resumed runs exactly once. In
		// that case the rest of setup, including receiver registration, is skipped.
		if (mForceLogout)
		{
			// A logout was requested while the fragment was not resumed; perform it now.
			mForceLogout = false;
			forceLogout(false);
		}
		else
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			// Rebuilt on every resume from the stored style and size, defaulting to Modern and
			// medium.
			mSelectorGraphicsUtil = new SelectorGraphicsUtil(
				prefs.getString(getResources().getString(R.string.pref_ui_selector_style), "Modern"),
				prefs.getString(getResources().getString(R.string.pref_ui_button_size), "medium"),
				getResources().getDisplayMetrics());

			NetworkEventHandler.registerControlPanel(this);
			// Registered on each resume and unregistered in onPause, so the sensor is polled only
			// while visible.
			sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

			// obtain current settings for vertical and horizontal button spacing
			String selectedVerticalButtonSpacing = prefs.getString(getResources().getString(
				R.string.pref_ui_vertical_button_spacing), "low");
			// Spacing is in pixels. An unrecognised value leaves the previous spacing in place.
			if (selectedVerticalButtonSpacing.equals("low"))
			{
				mGridView.setVerticalSpacing(5);
			}
			else if (selectedVerticalButtonSpacing.equals("medium"))
			{
				mGridView.setVerticalSpacing(20);
			}
			else if (selectedVerticalButtonSpacing.equals("high"))
			{
				mGridView.setVerticalSpacing(35);
			}

			String selectedHorizontalButtonSpacing = prefs.getString(getResources().getString(
				R.string.pref_ui_horizontal_button_spacing), "low");
			if (selectedHorizontalButtonSpacing.equals("low"))
			{
				mGridView.setHorizontalSpacing(5);
			}
			else if (selectedHorizontalButtonSpacing.equals("medium"))
			{
				mGridView.setHorizontalSpacing(20);
			}
			else if (selectedHorizontalButtonSpacing.equals("high"))
			{
				mGridView.setHorizontalSpacing(40);
			}
			// obtain the current button size setting
			String selectedButtonSize = prefs.getString(getResources().getString(R.string.pref_ui_button_size), "medium");
			// An unrecognised size leaves the column width unchanged.
			if (selectedButtonSize.equals("small"))
			{
				mGridView.setColumnWidth(buttonSizeSmallColumnWidthPx);
			}
			else if (selectedButtonSize.equals("medium"))
			{
				mGridView.setColumnWidth(buttonSizeMediumColumnWidthPx);
			}
			else if (selectedButtonSize.equals("large"))
			{
				mGridView.setColumnWidth(buttonSizeLargeColumnWidthPx);
			}

			// obtain the hide disabled selectors setting, if it has been stored
			String hideDisabledSelectorKey = getResources().getString(R.string.pref_hide_disabled_selector);
			// With no stored value, the current setting is kept.
			if (prefs.contains(hideDisabledSelectorKey))
			{
				mHideDisabledSelectors = prefs.getBoolean(hideDisabledSelectorKey, false);
			}

			// note: the microphone image must be set BEFORE the call to notifyDatasetChanged
			setMicrophoneImage(mMicEnabledDefault, mMicStateOverriden);

			// update activity title to reflect current company and selector name
			String selectorName = (String) mClient.getClientData(ClientMessageType.GET_CLIENT_SELECTOR_NAME, null);
			getActivity().setTitle(String.format("%s - %s", Login.companyInfo.getCaption(), selectorName));

			// Initialize the adapter to do the laying out of the grid
			if (mGridView.getAdapter() == null)
			{
				VcomGridAdapter adapter = new VcomGridAdapter(context);
				mGridView.setAdapter(adapter);
			}
			else
			{
				notifyDatasetChanged();
			}

			// set speaker button
			setSpeakerImage(mSpeakerEnabled);

			updateUserInterfaceSettings();

			// Register for broadcast messages to receive information about the phone state
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);

			// Headset listener addition
			filter.addAction(Intent.ACTION_HEADSET_PLUG);

			// Bluetooth changed listener addition
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

			// register an intent to listen to audio becoming noisy, so
			// that it can be turned off if the headset is removed while
			// listening over a headset
			filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

			// Register an intent for voice commands
			filter.addAction(Intent.ACTION_VOICE_COMMAND);
			filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED);
			filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);

			// Registered only in this branch. The onStop catch covers the resume that took the
			// logout branch and never registered.
			getActivity().registerReceiver(mControlPanelBroadcastReceiver, filter);
		}

	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		Log.v(LOG_TAG, "onAttach()");

		// This makes sure that the parent activity has implemented this listener interface
		try
		{
			// The host activity must implement the listener interface, or attaching fails.
			mControlPanelListener = (ControlPanelFragmentListener) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString()
				+ " must implement ControlPanelFragmentListener");
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		Log.v(LOG_TAG, "onDetach()");

		Context context = getActivity().getApplicationContext();

		// remove listener
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	private void initVolumeBar(final Context context)
	{
		mSeekBarVol = (SeekBar) getView().findViewById(R.id.seekBarVol);
		int maxVolume = mAudioManager.getStreamMaxVolume(streamType);
		mSeekBarVol.setMax(maxVolume);
		mSeekBarVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			// if user changes value via slider, set this value
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Also fires for programmatic setProgress calls, so volume keys and the initial
				// progress set the stream volume through this path. Flag 0 shows no system UI and
				// plays no sound.
				mAudioManager.setStreamVolume(streamType, progress, 0);
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// nothing to do here
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// nothing to do here
			}
		});

		// Sets the initial position. onProgressChanged writes the same volume back to the stream.
		mSeekBarVol.setProgress(mAudioManager.getStreamVolume(streamType));
	}

	/**
	 * Handles key down events from the controlpanel activity events
	 */
	public boolean fragmentOnKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		final int maxVolume = mAudioManager.getStreamMaxVolume(streamType);
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				if (mSeekBarVol.getProgress() < maxVolume)
				{
					mSeekBarVol.setProgress(mSeekBarVol.getProgress() + 1);
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				if (mSeekBarVol.getProgress() > 0)
				{
					mSeekBarVol.setProgress(mSeekBarVol.getProgress() - 1);
				}
				handled = true;
				break;
			case KeyEvent.KEYCODE_POWER:
				if (alertLockDialog.isShowing())
				{
					alertLockDialog.dismiss();
				}
				break;
			default:
				break;
		}
		return handled;
	}

	/**
	 * Turning the speakerphone on always drops Bluetooth SCO first. Turning it off routes audio to
	 * Bluetooth when an adapter exists, is enabled and SCO is not already on. Otherwise audio goes
	 * to the handset or headset.
	 */
	public void updateSpeakerPhone(MenuItem item, boolean speakerPhoneState,
		boolean updateAudioSettings, boolean isInitializing)
	{
		Context context = getActivity().getApplicationContext();
		mSpeakerPhoneOn = speakerPhoneState;
		final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

		if (item != null)
		{
			item.setChecked(mSpeakerPhoneOn);
		}
		else
		{
			Log.d(LOG_TAG, "Speakerphone menu item was null");
		}

		if (mSpeakerPhoneOn)
		{
			if (item != null)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					item.setIcon(R.drawable.icon_menu_volumeon);
				}
				else
				{
					item.setIcon(R.drawable.icon_actionbar_volumeon);
				}
			}

			if (updateAudioSettings)
			{
				if (mBluetoothOn)
				{
					// If Bluetooth is on, we have to turn it off, and change the state flag
					mAudioManager.setBluetoothScoOn(false);
					mAudioManager.stopBluetoothSco();
					mBluetoothOn = false;
				}

				boolean savedPlayState = Login.networkEventHandler.isPlaying();
				Login.networkEventHandler.setPlaying(false);
				setSpeakerPhone(true);
				if (!isInitializing)
				{
					Login.networkEventHandler.restartRx(false);
					Login.networkEventHandler.restartTx(false);
				}
				// Playback is paused while the speakerphone route switches and is then restored to
				// its earlier state. Rx and Tx restart only after initialization, because at
				// startup the streams are not running yet.
				Login.networkEventHandler.setPlaying(savedPlayState);
				Toast.makeText(context, "Routing audio to speaker phone", Toast.LENGTH_SHORT)
						.show();
			}
		}
		else
		{
			if (item != null)
			{
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				{
					item.setIcon(R.drawable.icon_menu_volumeoff);
				}
				else
				{
					item.setIcon(R.drawable.icon_actionbar_volumeoff);
				}
			}

			if (updateAudioSettings)
			{
				boolean savedPlayState = Login.networkEventHandler.isPlaying();
				Login.networkEventHandler.setPlaying(false);
				setSpeakerPhone(false);
				if (!isInitializing)
				{
					Login.networkEventHandler.restartRx(false);
					Login.networkEventHandler.restartTx(false);
				}
				Login.networkEventHandler.setPlaying(savedPlayState);
				if (!mBluetoothOn && (btAdapter != null) && btAdapter.isEnabled())
				{
					Toast.makeText(context, "Routing audio to Bluetooth", Toast.LENGTH_SHORT).show();
					mAudioManager.setBluetoothScoOn(true);
					mAudioManager.startBluetoothSco();
					mBluetoothOn = true;
				}
				else
				{
					Toast.makeText(context, "Routing audio to handset/headset", Toast.LENGTH_SHORT).show();
				}
			}
		}

		// Keep the audio stream volume at the level of the slider after changing the audio routing.
		mAudioManager.setStreamVolume(streamType, mSeekBarVol.getProgress(), 0);
		Log.v(LOG_TAG, "updating stream volume to: " + mAudioManager.getStreamVolume(streamType));

	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.v(LOG_TAG, "onPause()");
		// Dismissed here so the lock dialog does not remain while the fragment is paused.
		if (alertLockDialog != null && alertLockDialog.isShowing())
		{
			alertLockDialog.dismiss();
		}
		if (sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// onStop disconnects the location client; connecting again requests the updates again.
		if (mLocationClient != null)
		{
			mLocationClient.connect();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.v(LOG_TAG, "OnStop()");

		stopGeoMapping();
		try
		{
			// unregister broadcast receiver
			getActivity().unregisterReceiver(mControlPanelBroadcastReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// receiver was not registered
		}

	}

	/**
	 * Saves the microphone and speaker state so that it can be restored in onActivityCreated().
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		/** Save runtime data */
		// Save microphone state
		outState.putBoolean("micStateOverriden", mMicStateOverriden);
		outState.putBoolean("micEnabledDefault", mMicEnabledDefault);
		outState.putBoolean("speakerEnabled", mSpeakerEnabled);
		outState.putBoolean("speakerPhoneOn", mSpeakerPhoneOn);
	}

	/**
	 * Notifies Comm Client that this selector's Rx/Tx state has changed.
	 *
	 * @param selectorDescriptor
	 *            the selectorDescriptor that changed state due to a user touch event
	 */
	private void sendSelectorState(SelectorDescriptor selectorDescriptor, boolean isTx)
	{
		if (mClient != null)
		{
			HashMap<String, Object> parameterMap = new HashMap<String, Object>(1);
			parameterMap.put("selectorDescriptor", selectorDescriptor);
			parameterMap.put("isTx", isTx);
			mClient.doClientAction(ClientMessageType.ACTION_SEND_SELECTOR_STATE, parameterMap);
		}
	}

	/******************************************************* <Gridview Methods> **************************************************/

	protected boolean loadSelectorsFromClient()
	{
		// Wait for the label and selector data requested from the server
		boolean returnError = true; // assume there is an error
		int numRemainingTries = 10;
		while ((mClient.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null) == null)
			|| (mClient.getDisplayedSelectorList() == null))
		{
			if (numRemainingTries <= 0)
			{
				break;
			}
			numRemainingTries--;
			try
			{
				Thread.sleep(250); // millis
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

		}

		if (mClient.getClientData(ClientMessageType.GET_LABEL_INFO_MAP, null) == null)
		{
			Log.w(LOG_TAG, "Unable to retrieve list of client labels");
		}
		else if (mClient.getDisplayedSelectorList() == null)
		{
			Log.w(LOG_TAG, "Unable to retrieve selector descriptors");
		}
		else
		{
			// This also clears the call waiting map
			setLocalSelectorList(mClient.getDisplayedSelectorList(), true);

			// Check the connection status of the client selectors
			for (ClientSelectorDescriptor clientSelectorDescriptor : mLocalSelectorList)
			{
				if (!clientSelectorDescriptor.isSpacer()
					&& !clientSelectorDescriptor.alwaysOnInvisible
					&& !clientSelectorDescriptor.alwaysOnVisible)
				{
					LabelInfo label = (LabelInfo) mClient.getClientData(
						ClientMessageType.GET_SINGLE_LABEL_INFO, clientSelectorDescriptor.labelId);
					if (label.getLabelCategory().equals(LabelInfo.VcomLabelCategory.VCOM_CLIENT))
					{
						Boolean isConnected = (Boolean) mClient.getClientData(
							ClientMessageType.GET_CONNECTION_STATUS_SET, label);
						if (isConnected)
						{
						}
					}
				}
			}

			// The mic follows the active talk count only while the user has not overridden it with
			// the mic button.
			mMicEnabledDefault = mMicStateOverriden ? mMicEnabledDefault : ((Integer) mClient.getClientData(
				ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null) > 0);
			updateAudioTxThread(mMicEnabledDefault,
				(Integer) mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null));

			returnError = false;
		}
		return returnError;

	}

	/**
	 * Sets the Image Buttons to Respect the Actual Selectors' State
	 *
	 * @param imgView
	 *            - Image view showing the selector
	 * @param selectorDescriptor
	 *            - Actual Rx/Tx State
	 */
	protected void updateNodeTxRxImage(ImageView imgView, ClientSelectorDescriptor selectorDescriptor)
	{
		// A call notification outranks the inactive talk image and is shown animated until Tx
		// turns on.
		switch (selectorDescriptor.selectorType)
		{
			case LISTEN:
			case SPACER:
				if (selectorDescriptor.isRxOn())
				{
					imgView.setImageDrawable(getResources().getDrawable(mSelectorGraphicsUtil.getResourceSelectorListenActive()));
				}
				else
				{
					imgView.setImageDrawable(getResources().getDrawable(mSelectorGraphicsUtil.getResourceSelectorListenInactive()));
				}
				break;
			case TALK:
				if (selectorDescriptor.isCallNotificationActive() && !selectorDescriptor.isTxOn())
				{
					imgView.setImageDrawable(getResources().getDrawable(mSelectorGraphicsUtil.getResourceAnimCallNotificationTalk()));
					// The resource must be an animation-list, or this cast throws. start() is
					// needed for the animation to play.
					AnimationDrawable animation = (AnimationDrawable) imgView.getDrawable();
					animation.start();
				}
				else if (selectorDescriptor.isTxOn())
				{
					imgView.setImageDrawable(getResources().getDrawable(mSelectorGraphicsUtil.getResourceSelectorTalkActive()));
				}
				else
				{
					imgView.setImageDrawable(getResources().getDrawable(mSelectorGraphicsUtil.getResourceSelectorTalkInactive()));
				}
				break;
			case TALK_LISTEN:
				if (selectorDescriptor.isTxOn() && selectorDescriptor.isRxOn())
				{
					imgView.setImageDrawable(getResources().getDrawable(
						mSelectorGraphicsUtil.getResourceSelectorTalkListenActive()));
				}
				else if (selectorDescriptor.isTxOn() && !selectorDescriptor.isRxOn())
				{

					imgView.setImageDrawable(getResources().getDrawable(
						mSelectorGraphicsUtil.getResourceSelectorTalkListenTalkActive()));
				}
				else if (!selectorDescriptor.isTxOn() && selectorDescriptor.isRxOn())
				{
					if (selectorDescriptor.isCallNotificationActive())
					{
						imgView.setImageDrawable(getResources().getDrawable(mSelectorGraphicsUtil
								.getResourceAnimCallNotificationTalkListenListenActive()));
						AnimationDrawable animation = (AnimationDrawable) imgView.getDrawable();
						animation.start();
					}
					else
					{

						imgView.setImageDrawable(getResources().getDrawable(
							mSelectorGraphicsUtil.getResourceSelectorTalkListenListenActive()));
					}
				}
				else if (selectorDescriptor.isCallNotificationActive() && !selectorDescriptor.isTxOn())
				{
					imgView.setImageDrawable(getResources().getDrawable(mSelectorGraphicsUtil
							.getResourceAnimCallNotificationTalkListenListenInactive()));
					AnimationDrawable animation = (AnimationDrawable) imgView.getDrawable();
					animation.start();
				}
				else
				{
					imgView.setImageDrawable(getResources().getDrawable(
						mSelectorGraphicsUtil.getResourceSelectorTalkListenInactive()));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Updates the selector and legend drawable based on the current state of the client
	 */
	public void notifyDatasetChanged()
	{

		// A refresh requested while a selector is held down is not dropped. mDataSetChanged
		// records it, and onGridItemDataSetChanged replays it once the press completes.
		if ((mGridView != null) && (mGridView.getAdapter() != null))
		{
			// Check if any selector buttons are currently clicked; if any are,
			// we should not run this method right now, as we do not want to
			// redraw them while they are in a state of being pressed.
			if (SelectorGridItem.isSelectorPressed())
			{
				mDataSetChanged = true;
				Log.v(LOG_TAG, "Return from notifyDatasetChanged - buttonPressExecuting");
				return;
			}

			((VcomGridAdapter) mGridView.getAdapter()).notifyDataSetChanged();
		}
		else
		{
			Log.v(LOG_TAG, "Return from notifyDatasetChanged - null");
		}
	}

	/**
	 * Updates the selector and legend drawable based on the current state of the client
	 */
	public void notifyDatasetChanged(Boolean incomingCallDetected, short labelId)
	{
		if (mFragmentCallWaiting != null)
		{
			// Nothing happens unless the call waiting fragment exists and that selector has been
			// bound in the grid.
			ClientSelectorDescriptor callWaitingDescriptor = mLocalSelectorMap.get(labelId);
			if (callWaitingDescriptor != null && mClient != null)
			{
				LabelInfo label = (LabelInfo) mClient.getClientData(
					ClientMessageType.GET_SINGLE_LABEL_INFO, callWaitingDescriptor.labelId);
				mFragmentCallWaiting.updateCallWaitingSelector(incomingCallDetected, mClient,
					callWaitingDescriptor, label, mSelectorGraphicsUtil);
				mFragmentCallWaiting.updateSelectors(mLocalSelectorMap);
			}
		}
		notifyDatasetChanged();
	}

	/**
	 * Reads mLocalSelectorList on every call, so a replaced list takes effect at the next notify.
	 */
	public class VcomGridAdapter extends BaseAdapter
	{

		protected Context mContext;

		public VcomGridAdapter(Context c)
		{
			mContext = c;
		}

		@Override
		public final int getCount()
		{
			return mLocalSelectorList.size();
		}

		@Override
		public final Object getItem(int position)
		{
			// Returns null past the end, because the list can be replaced by a shorter one between
			// getCount and getView. getView then returns an empty layout for that position.
			if (position >= mLocalSelectorList.size())
			{
				return null;
			}
			return mLocalSelectorList.get(position);
		}

		@Override
		public final long getItemId(int position)
		{
			// The item id is the position, so ids change whenever the list changes.
			return position;
		}

		// create or reuse a SelectorGridItem for each item referenced by the Adapter
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout gridLayout;
			ClientSelectorDescriptor selectorDescriptor = (ClientSelectorDescriptor) getItem(position);
			if (selectorDescriptor == null)
			{
				Log.e(LOG_TAG, "Selector Descriptor at position " + position + " was null");
				gridLayout = new RelativeLayout(mContext);
			}
			else if (mClient == null)
			{
				Log.e(LOG_TAG, "Client is null");
				gridLayout = new RelativeLayout(mContext);
			}
			else
			{
				LabelInfo label = (LabelInfo) mClient.getClientData(
					ClientMessageType.GET_SINGLE_LABEL_INFO, selectorDescriptor.labelId);
				SelectorGridItem gridItem;
				if (convertView == null)
				{
					gridLayout = gridItem = new SelectorGridItem(mContext, null, ControlPanelFragment.this, mClient,
						selectorDescriptor, label, mSelectorGraphicsUtil, mVersion);
					gridItem.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				else
				{
					// Retrieve cached version of view item to save processing cycles
					gridLayout = gridItem = (SelectorGridItem) convertView;
				}

				// update the item with the latest ClientSelectorDescriptor, unless a selector is being pressed
				if (!SelectorGridItem.isSelectorPressed())
				{
					gridItem.setTouchListener(selectorDescriptor, label);
					gridItem.updateSelector(selectorDescriptor, label);
				}

				// Populate the Local Selector Maps, mapping label ids
				// to the respective SelectorGridItem and descriptor
				mLocalSelectorGridItemMap.put(selectorDescriptor.labelId, gridItem);
				mLocalSelectorMap.put(selectorDescriptor.labelId, selectorDescriptor);
			}

			return gridLayout;
		}
	}

	/******************************************************* </Gridview Methods> **************************************************/

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Local changes are sent to the server; changes that came from the server are only applied.
		if (mClient != null)
		{
			ConfigurationData configurationData = mClient.getConfigurationData();
			Resources resources = getResources();
			Log.v(LOG_TAG, "key = " + key);
			if (key.equals(resources.getString(R.string.pref_hide_disabled_selector)))
			{
				// A change that arrived from the server is applied locally but not sent back. The
				// flag is consumed here so that the next local change is sent again.
				if (!hideDisabledSelectorSettingChangedFromServer)
				{
					Log.v(LOG_TAG, "Hide disabled selector shared preference changed locally");
					mHideDisabledSelectors = sharedPreferences.getBoolean(key, false);
					configurationData.setHideDisabledSelectors(mHideDisabledSelectors);
					// send only the client options of the configuration data
					mClient.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS, null);
				}
				else
				{
					hideDisabledSelectorSettingChangedFromServer = false;
				}
				// Recomputes the displayed selector list before the grid redraws.
				mClient.updateDisplayedSelectors();
				notifyDatasetChanged();
			}
			else if (key.equals(resources.getString(R.string.pref_hide_selector_legends)))
			{
				if (!showLegendSettingChangedFromServer)
				{
					Log.v(LOG_TAG, "Selector legend shared preference changed locally");
					mHideSelectorLegends = sharedPreferences.getBoolean(key, false);
					configurationData.setHideSelectorLegends(mHideSelectorLegends);
					// send only the client options of the configuration data
					mClient.doClientAction(ClientMessageType.ACTION_SEND_CONFIGURATION_DATA_CLIENT_OPTIONS, null);
				}
				else
				{
					showLegendSettingChangedFromServer = false;
				}

				notifyDatasetChanged();
			}
			else if (key.equals(resources.getString(R.string.pref_ui_button_size)))
			{
				// recreate the adapter so that the selectors are rebuilt
				VcomGridAdapter adapter = new VcomGridAdapter(getActivity().getApplicationContext());
				// A new adapter discards recycled views, so every selector is rebuilt with the new
				// size or style.
				mGridView.setAdapter(adapter);
			}
			else if (key.equals(resources.getString(R.string.pref_ui_selector_style)))
			{
				// recreate the adapter so that the selectors are rebuilt
				VcomGridAdapter adapter = new VcomGridAdapter(getActivity().getApplicationContext());
				mGridView.setAdapter(adapter);
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
		// This method is required to implement the SensorEventListener interface
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent)
	{
		if (sensorEvent.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			// values[0] is the distance in centimetres. Many sensors report only near or far, such
			// as 0 or their maximum range, so the 5 cm threshold works as a near test.
			if (sensorEvent.values[0] < 5) // If Proximity sensor value less than 5cm
			{
				alertLockDialog.show();
			}
			else
			{
				alertLockDialog.dismiss();
			}
		}
	}

	/**
	 * Starts GeoMapping
	 */
	private void startGeoMapping()
	{

		if (mClient == null)
		{
			Log.e(LOG_TAG, "Error. Cannot start geo mapping; client is null.");
		}
		else if (mClient.getConfigurationData() == null)
		{
			Log.e(LOG_TAG, "Error. Cannot start geo mapping; configuration data is null.");
		}
		else if (mClient.getConfigurationData().getClientOptions() == null)
		{
			Log.e(LOG_TAG, "Error. Cannot start geo mapping; client options is null.");
		}
		else if (!mClient.getConfigurationData().getClientOptions().isGeoMappingDisable())
		{
			// if Google Play services is available
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(getActivity().getApplicationContext());
			if (resultCode == ConnectionResult.SUCCESS)
			{
				Log.v(LOG_TAG, "Google Play services is available.");
				mLocationClient = new LocationClient(getActivity().getApplicationContext(), this,
					this);
				mLocationClient.connect();

			}
		}
	}

	/**
	 * Stops GeoMapping
	 */
	private void stopGeoMapping()
	{
		Log.v(LOG_TAG, "Entered stopGeoMapping");
		if (mLocationClient != null && mLocationClient.isConnected())
		{
			Log.v(LOG_TAG, "Disconnecting geomapping locationClient");
			mLocationClient.disconnect();
		}
	}

	/******************************************************* <Implementation of Location Services Geomapping> **************************************************/

	/**
	 * Called by Location Services when the request to connect the client finishes successfully. At this point, you can
	 * request the current location or start periodic updates
	 */
	@Override
	public void onConnected(Bundle bundle)
	{
		Log.v(LOG_TAG, "GeoMapping Connected");
		LocationRequest mLocationRequest = LocationRequest.create();
		// Use high accuracy
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Set the update interval to 30 seconds
		mLocationRequest.setInterval(30000L);
		// Set the fastest update interval to 15 seconds
		mLocationRequest.setFastestInterval(15000L);

		Log.v(LOG_TAG, "Requesting location updates");
		try
		{
			// If the client is not connected, it reconnects. A successful connect calls
			// onConnected again and retries the request.
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
		catch (IllegalStateException e)
		{
			// not connected; try to connect again
			mLocationClient.connect();
		}
	}

	/**
	 * Called by Location Services if the connection to the location client drops because of an error.
	 */
	@Override
	public void onDisconnected()
	{
		// Display the connection status
		Log.v(LOG_TAG, "GeoMapping Disconnected");
	}

	/**
	 * Called by Location Services if the attempt to Location Services fails.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		Log.v(LOG_TAG, "onConnectionFailed");

		// If the result has a resolution, try to resolve this issue
		if (connectionResult.hasResolution())
		{
			try
			{
				// Start an Activity that tries to resolve the error
				connectionResult.startResolutionForResult(getActivity(), 9000);
			}
			catch (IntentSender.SendIntentException e)
			{
				// Thrown if Google Play services canceled the original PendingIntent
				e.printStackTrace();
			}
		}
		else
		{
			// No resolution is found, log a warning
			Log.w(LOG_TAG, "Connection failed with no resolution");
		}
	}

	/**
	 * Called when the location has changed.
	 */
	@Override
	public void onLocationChanged(Location location)
	{
		Log.v(LOG_TAG, "Updated Location: " + location.getLatitude() + "," + location.getLongitude()
			+ ", provider = " + location.getProvider());

		if (mClient != null)
		{
			GeoMappingPosition geoMappingPosition = mClient.getClientStatistics()
					.getGeoMappingPosition();
			geoMappingPosition.setDblLatitude(location.getLatitude());
			geoMappingPosition.setDblLongitude(location.getLongitude());
			// Narrowing a double to short truncates through int. An altitude of 1234.7 m becomes
			// 1234, and 40000.0 becomes -25536. Speed of 3.9 m/s becomes 3.
			geoMappingPosition.setSiAltitudeInMeters((short) location.getAltitude());
			geoMappingPosition.setSiHeadingInDegrees((short) location.getBearing());
			geoMappingPosition.setSiSpeedInMetersPerSecond((short) location.getSpeed());

			// pass the location update on up to the main activity
			mControlPanelListener.onLocationUpdated(location);

			Log.v(LOG_TAG, String.format("alt = %d, bearing = %d, speed = %d",
				geoMappingPosition.getSiAltitudeInMeters(),
				geoMappingPosition.getSiHeadingInDegrees(),
				geoMappingPosition.getSiSpeedInMetersPerSecond()));
		}

	}

	/******************************************************* </Implementation of Location Services Geomapping> **************************************************/

	/**
	 * Applies the user interface options from the configuration data to the grid background and bottom bar
	 */
	public void updateUserInterfaceSettings()
	{
		if (mClient != null)
		{
			UserInterfaceOptions uiOptions = mClient.getConfigurationData().getUserInterfaceOptions();

			// update the background of the UI
			if (mGridView != null)
			{
				mSelectorGraphicsUtil.setBackground(mGridView, getView().getContext(), uiOptions);
			}

			// update the color of the bottom bar based on selector style
			if (mSelectorGraphicsUtil.getSelectorStyle().equals(
				UserInterfaceOptions.SelectorStyle.CLASSIC))
			{
				// classic style, set background to dark gray
				LinearLayout bottomBar = (LinearLayout) getView()
						.findViewById(R.id.layoutBottomBar);
				bottomBar.setBackgroundColor(UserInterfaceOptions.COLOR_CLASSIC_BARS);
			}
			else
			{
				if (mClient != null)
				{
					// modern style uses the value from the config data
					LinearLayout bottomBar = (LinearLayout) getView().findViewById(
						R.id.layoutBottomBar);
					int bottomBarColor = uiOptions.getArgbBottomBorderBackground();

					bottomBar.setBackgroundColor(bottomBarColor);
				}
			}
		}
	}

	/**
	 * Updates the recording state and the microphone image to match the number of active talk selectors. This is
	 * needed when the mic state changes outside of the normal button click.
	 */
	public void refreshMicrophoneState()
	{
		NetworkEventHandler networkEventHandler = Login.networkEventHandler;
		int numActiveTalkSelectors = mClient.getNumActiveTalkSelectors();
		if (numActiveTalkSelectors == 0 && networkEventHandler.isRecording())
		{
			setMicrophoneImage(false, false);
			mMicEnabledDefault = false;
			updateAudioTxThread(mMicEnabledDefault, mClient.getNumActiveTalkSelectors());
		}
		else if (numActiveTalkSelectors > 0 && !networkEventHandler.isRecording())
		{
			setMicrophoneImage(true, false);
			mMicEnabledDefault = true;
			updateAudioTxThread(mMicEnabledDefault, mClient.getNumActiveTalkSelectors());
		}
	}

	/**
	 * Reuses a fragment already present under the tag, so recreation does not add a second one.
	 * The commit runs asynchronously.
	 */
	private void addCallWaitingFragment()
	{
		FragmentManager fragmentManager = getChildFragmentManager();

		mFragmentCallWaiting = (CallWaitingFragment) fragmentManager
				.findFragmentByTag(KEY_FRAGMENT_CALL_WAITING);
		if (mFragmentCallWaiting == null)
		{
			// Create an instance of the call waiting fragment and pass in arguments
			mFragmentCallWaiting = new CallWaitingFragment();
			Bundle args = new Bundle();
			args.putSerializable(ControlPanelActivity.KEY_APP_VERSION, mVersion);
			mFragmentCallWaiting.setArguments(args);

			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.callWaitingContainer, mFragmentCallWaiting,
				KEY_FRAGMENT_CALL_WAITING);

			fragmentTransaction.commit();
		}
	}

	/**
	 * The count is read after modifyTalkOn has applied the delta. The mic turns on only when this
	 * selector's Tx is on. A positive count with this selector off leaves the mic as it is.
	 */
	@Override
	public void onGridItemTalkOn(int value, ClientSelectorDescriptor clientSelectorDescriptor)
	{
		Log.v(LOG_TAG, "onGridItemTalkOn");
		if (mClient != null)
		{
			modifyTalkOn(value);
			// Update the microphone state to match the active talk selectors
			if ((Integer) mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null) == 0)
			{
				setMicrophoneImage(false, false);
				mMicEnabledDefault = false;
			}
			else if ((Integer) mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null) > 0 &&
				clientSelectorDescriptor.isTxOn())
			{
				setMicrophoneImage(true, false);
				mMicEnabledDefault = true;
			}

			// Update the call waiting icons
			if (null != mFragmentCallWaiting)
			{
				LabelInfo label = (LabelInfo) mClient.getClientData(
					ClientMessageType.GET_SINGLE_LABEL_INFO, clientSelectorDescriptor.labelId);
				mFragmentCallWaiting.updateCallWaitingSelector(false, mClient,
					clientSelectorDescriptor, label, mSelectorGraphicsUtil);
			}
		}
	}

	@Override
	public void onGridItemListenOn(int value)
	{
		Log.v(LOG_TAG, "onGridItemListenOn, value = " + value);
		if (mClient != null)
		{
			modifyListenOn(value);
		}

	}

	@Override
	public void onGridItemSendSelectorState(ClientSelectorDescriptor clientSelectorDescriptor, boolean isTx)
	{
		Log.v(LOG_TAG, "onGridItemSendSelectorState, isTx = " + isTx);
		sendSelectorState(clientSelectorDescriptor, isTx);
	}

	/**
	 * Called after a selector press has completed; applies any data set change that was deferred while the
	 * selector was pressed.
	 */
	@Override
	public void onGridItemDataSetChanged()
	{
		Log.v(LOG_TAG, "onGridItemDataSetChanged");
		// The flag is cleared after the replay, so each deferred change redraws once.
		if (mDataSetChanged)
		{
			notifyDatasetChanged();
			mDataSetChanged = false;
		}
	}

	@Override
	public void onGridItemUpdateAudioTx()
	{
		Log.v(LOG_TAG, "onGridItemUpdateAudioTx");
		if (mClient != null)
		{
			updateAudioTxThread(mMicEnabledDefault,
				(Integer) mClient.getClientData(ClientMessageType.GET_ACTIVE_TALK_SELECTOR_COUNT, null));
		}
	}

	@Override
	public void onGridItemRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
	{
		// Lets a pressed selector stop the grid from intercepting its touch, for example to
		// scroll.
		mGridView.requestDisallowInterceptTouchEvent(disallowIntercept);
	}
}
