/*
 * Runs the login screen: it loads saved preferences into the form, checks the entered login name,
 * server address and port, and starts a background thread that asks the shared AndroidClient to
 * connect. The worker thread reports back with a Handler message that marks success or carries a
 * failure text. The handler, on the UI thread, dismisses the progress dialog, saves the
 * credentials on success and opens ControlPanelActivity. The worker thread, progress dialog, next
 * login type and logout flag are static, so they outlive a recreated activity. branding is read in
 * onCreate, so it must be set before then.
 */
package com.lorlelio.vcom.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorlelio.vcom.android.common.AndroidDebug;
import com.lorlelio.vcom.android.network.AndroidClient;
import com.lorvidex.vcom.library.common.ClientMessageType;
import com.lorvidex.vcom.library.common.Common;
import com.lorvidex.vcom.library.common.Common.LoginType;
import com.lorvidex.vcom.library.common.CompanyInfo;
import com.lorvidex.vcom.library.common.Version;
import com.lorvidex.vcom.library.messaging.structures.configurationdata.UserInterfaceOptions;
import com.util.AndroidProcessorStatistics;

import java.util.HashMap;

public abstract class Login extends Activity implements View.OnClickListener {
	private static final String LOG_TAG = "LoginActivity";
	/**
	 * Delay used by startAutoLogin(false), which is the retry after a failed automatic login.
	 */
	static final int AUTO_LOGIN_DELAY_IN_MS = 10000; // 10 seconds
	/**
	 * True while a login attempt is in progress; onResume uses it to show the dialog again after
	 * the activity is recreated.
	 */
	private static boolean showingProgressDialog = false;
	private LoginHandler loginHandler;
	/**
	 * Static, so doLogin in a new activity instance still sees a running worker and refuses to
	 * start a second one.
	 */
	private static Thread loginThread = null;
	private static LoginRunnable loginRunnable = null;
	/**
	 * Set by the back key in the dialog through LoginRunnable.interrupt, and read by the worker
	 * loop before each attempt. If a connect still succeeds, the success handler shuts the client
	 * down instead of opening the control panel.
	 */
	private static boolean interruptLogin;
	/**
	 * Static, so the dialog rebuilt in onCreate shows the same text as the one it replaces.
	 */
	private static String progressDialogMessage;
	private static ProgressDialog progressDialog;
	private static final int LOGIN_FAILED = 0;
	private static final int LOGIN_SUCCEEDED = 1;
	// Handle any default login action...
	private Handler autoLoginHandler = new Handler();
	/**
	 * Starts a NORMAL-type login with the default message. It is only scheduled through
	 * autoLoginHandler, and it is removed in onPause and when auto login is unchecked.
	 */
	private Runnable autoLoginRunnable = new Runnable() {
		public void run() {
			doLogin(null, LoginType.NORMAL);
		}
	};
	/**
	 * Set from outside through setJustLoggedOut. onCreate or onResume clears it after acting on it
	 * once, so only one pending recovery or auto login is skipped.
	 */
	private static boolean justLoggedOut = false;
	protected static AudioManager audioManager;
	/**
	 * Decides what onResume does: AUTO queues a login, RECOVERY logs in at once with a reconnect
	 * message, and NORMAL waits for the button.
	 */
	protected static LoginType nextLoginType;
	/**
	 * Replaced on every onCreate; other classes reach it through getAndroidClient.
	 */
	private static AndroidClient client;
	public static AndroidClient getAndroidClient() {
		return client;
	}
	public void setJustLoggedOut(boolean loggedOut) {
		justLoggedOut = loggedOut;
	}

	private String serverAddress;
	private int serverPort;
	protected Common.Branding branding = null;
	private Version version = null;
	public static NetworkEventHandler networkEventHandler;
	public static CompanyInfo companyInfo = null;
	
	static {
		// Debug logging is enabled for the whole app.
		setLogging(true);
	}

	private static void setLogging(boolean enabled) {
		AndroidDebug.debuggingEnabled = enabled;
	}

	@Override
	public void onStop() {
		super.onStop();
	 }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG_TAG, "onCreate()");

		// Passing false means the defaults are applied only on the first call and do not overwrite
		// values the user has saved.
		PreferenceManager.setDefaultValues(this, R.xml.preferences_controlpanel,
		        false);
		
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String selectorStyle = prefs.getString(getResources().getString(R.string.pref_ui_selector_style), "Modern");
		/* Get the UI options from the user's preferences */
		String selectorSizeStr = prefs
				.getString(getResources().getString(R.string.pref_ui_button_size), "medium");
		// Any size other than "small" or "large" (case-insensitive) stays MEDIUM; for example
		// "LARGE" gives LARGE and "huge" gives MEDIUM.
		UserInterfaceOptions.SelectorSize selectorSize = UserInterfaceOptions.SelectorSize.MEDIUM;
		if (selectorSizeStr.equalsIgnoreCase("small")) {
			selectorSize = UserInterfaceOptions.SelectorSize.SMALL;
		} else if(selectorSizeStr.equalsIgnoreCase("large")) {
			selectorSize = UserInterfaceOptions.SelectorSize.LARGE;
		}
		// The comparison is case-sensitive, so only exactly "Modern" selects the modern style and
		// every other value selects classic.
		if(selectorStyle.equals("Modern")) {
			client = new AndroidClient(UserInterfaceOptions.SelectorStyle.MODERN, selectorSize);
		} else {
			client = new AndroidClient(UserInterfaceOptions.SelectorStyle.CLASSIC, selectorSize);
		}
		// The dialog is bound to this activity's context, so each new instance builds its own and
		// reuses the static message.
		progressDialog = new LoginProgressDialog(this);
		progressDialog.setTitle("Initializing Connection");
		progressDialog.setMessage(progressDialogMessage);

		setContentView(R.layout.login);

		Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
		buttonLogin.setOnClickListener(this);

		CheckBox checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
		checkBoxAutoLogin.setOnClickListener(this);

		/* If next login is recovery, we have a reason to believe we are
		 * trying to *recover* from a disconnect. However, if the user has
		 * explicitly disconnected (via logout or force logout), we should
		 * NOT attempt to recover.
		 */
		if(nextLoginType != null && nextLoginType.equals(LoginType.RECOVERY) && justLoggedOut) {
			justLoggedOut = false;
		} else {
			// Except for a RECOVERY login right after an explicit logout, the login type is reset
			// from the saved auto-login preference, which defaults to NORMAL.
			nextLoginType = prefs.getBoolean(
					getResources().getString(R.string.pref_login_automatically), false) ? LoginType.AUTO
					: LoginType.NORMAL;
		}
		
		version = new Version(Version.Platform.PLATFORM_DROID, branding);
		switch (branding) {
		case LORLELIO:
			companyInfo = new CompanyInfo(getResources().getStringArray(R.array.company_info_vcom));
			((ImageView) findViewById(R.id.loginLogo))
					.setImageResource(R.drawable.banner_lorlelio);
			break;
		case RTS:
			companyInfo = new CompanyInfo(getResources().getStringArray(R.array.company_info_rts));
			((ImageView) findViewById(R.id.loginLogo))
					.setImageResource(R.drawable.banner_rts);
			break;
		}
		// companyInfo is only assigned by the two branding cases above.
		setTitle(companyInfo.getProductName() + " Control Panel");
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A worker thread from before a recreation may still be running, so its dialog is brought
		// back.
		if (showingProgressDialog) {
			progressDialog.show();
		}

		ControlPanelActivity.setForceLogout(false);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		String loginName = prefs.getString(getResources().getString(R.string.pref_login_name),
				"");

		EditText editTextLoginName = (EditText) findViewById(R.id.editTextLoginName);
		// With no saved login name, the soft keyboard is requested so the user can type one
		// straight away.
		if (loginName.isEmpty()) {
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		} else {
			editTextLoginName.setText(loginName);
		}

		EditText editTextLoginPassword = (EditText) findViewById(R.id.editTextLoginPassword);
		editTextLoginPassword.setTransformationMethod(new PasswordTransformationMethod());
		editTextLoginPassword.setText(prefs.getString(getResources()
				.getString(R.string.pref_login_password), ""));

		/* Load the saved server address and port into the input fields. */
		serverAddress = prefs.getString(getResources().getString(R.string.pref_server_address), "");
		// A port of 1000 is used when none has been saved.
		serverPort = prefs.getInt(getResources().getString(R.string.pref_server_port), 1000);
		if (!serverAddress.isEmpty()) {
			EditText editTextServerAddress = (EditText) findViewById(R.id.editTextServerAddress);
			editTextServerAddress.setText(serverAddress);
		}
		EditText editTextServerPort = (EditText) findViewById(R.id.editTextServerPort);
		editTextServerPort.setText(String.valueOf(serverPort));

		// Rebuilt on every resume from the client's configuration data; the worker passes it to
		// the connect action under "handler".
		networkEventHandler = new NetworkEventHandler(this, 
				client.getConfigurationData(), client);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		/*
		 * justLoggedOut applies when the user most recently
		 * explicitly disconnected via logout or force logout.
		 */
		Log.d(LOG_TAG, "next login type = " + nextLoginType);
		Log.d(LOG_TAG, "justLoggedOut = " + justLoggedOut);
		
		// Here's where we try logging back in...
		if (nextLoginType.equals(Common.LoginType.AUTO)) {
			((CheckBox) findViewById(R.id.checkBoxAutoLogin)).setChecked(true);
			// After an explicit logout the box stays checked but no login is queued. Clearing the
			// flag lets the next resume log in automatically.
			if(justLoggedOut) {
				justLoggedOut = false;
			} else {
				startAutoLogin(true);
			}
		} else if (nextLoginType.equals(Common.LoginType.RECOVERY)) {
			doLogin("Connection lost - automatically reconnecting...", nextLoginType);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A queued auto login must not fire while the screen is not in the foreground; onResume
		// schedules it again.
		autoLoginHandler.removeCallbacks(autoLoginRunnable);
	}

	private void startAutoLogin(boolean immediateLogin) {
		// Removing any queued run first keeps at most one auto login pending, so repeated calls do
		// not stack.
		autoLoginHandler.removeCallbacks(autoLoginRunnable);
		if (immediateLogin) {
			autoLoginHandler.post(autoLoginRunnable);
		} else {
			autoLoginHandler.postDelayed(autoLoginRunnable, AUTO_LOGIN_DELAY_IN_MS);
		}
	}
	public void onClick(View v) {
		if (v.getId() == R.id.buttonLogin) {
			// Clears a cancel left over from an earlier attempt so it cannot abort this one.
			interruptLogin = false;
			doLogin(null, LoginType.NORMAL);
		} else if (v.getId() == R.id.checkBoxAutoLogin) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			CheckBox checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
			prefsEditor.putBoolean(getResources().getString(R.string.pref_login_automatically),
					checkBoxAutoLogin.isChecked());
			// commit writes synchronously, so the preference is stored before the auto login below
			// starts.
			prefsEditor.commit();
			if (checkBoxAutoLogin.isChecked()) {
				nextLoginType = LoginType.AUTO;
				startAutoLogin(true);
			} else {
				nextLoginType = LoginType.NORMAL;
				autoLoginHandler.removeCallbacks(autoLoginRunnable);
			}
		}
	}

	public void doLogin(String loginMessage, LoginType loginType) {
		// Don't try to login while a loginThread is still running
		if (loginThread == null || loginThread.isAlive() == false) {
			EditText editTextLoginName = (EditText) findViewById(R.id.editTextLoginName);
			EditText editTextLoginPassword = (EditText) findViewById(R.id.editTextLoginPassword);
			EditText editTextServerAddress = (EditText) findViewById(R.id.editTextServerAddress);
			EditText editTextServerPort = (EditText) findViewById(R.id.editTextServerPort);
			if (editTextLoginName.getText().toString().length() == 0) {
				Toast.makeText(this, "Please enter a login name.",
						Toast.LENGTH_SHORT).show();
				
			} else {
				String enteredAddress = editTextServerAddress.getText().toString();
				String secondaryAddress;
				int secondaryPort;
				if(enteredAddress == null || enteredAddress.isEmpty()) {
					Toast.makeText(this, "Please enter a valid server address.",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					int enteredPort;
					try {
						// Text such as "abc" becomes -1, and "0" is also below 1, so both show the
						// port toast below.
						enteredPort = Integer.valueOf(editTextServerPort.getText().toString());
					} catch (NumberFormatException e) {
						enteredPort = -1;
					}
					if(enteredPort < 1) {
						Toast.makeText(this, "Please enter a valid server port number.",
								Toast.LENGTH_SHORT).show();
						return;
					} else {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
						// The address and port are written only when they changed; apply stores
						// them asynchronously.
						if(!enteredAddress.equals(serverAddress)
								|| enteredPort != serverPort) {
							serverAddress = enteredAddress;
							serverPort = enteredPort;
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(getResources().getString(R.string.pref_server_address), serverAddress);
							editor.putInt(getResources().getString(R.string.pref_server_port), serverPort);
							editor.apply();
							Log.d(LOG_TAG, "Server address updated to: " + enteredAddress + ":" + enteredPort);
						}
						
						if(loginMessage == null) {
							progressDialogMessage = String.format("Contacting server at %s:%d.", serverAddress, serverPort);
						} else {
							progressDialogMessage = loginMessage;
						}
						progressDialog.setMessage(progressDialogMessage);
						progressDialog.show();
						// Recorded so that onResume can show the dialog again if the activity is
						// recreated before the result arrives.
						showingProgressDialog = true;
						
						/* Obtain the secondary address and port from user preferences. */
						loginHandler = new LoginHandler();
						// When no secondary server is saved, null and -1 are passed unchanged to
						// the connect action.
						secondaryAddress = prefs.getString(getResources().getString(R.string.pref_secondary_address), null);
						secondaryPort = prefs.getInt(getResources().getString(R.string.pref_secondary_port), -1);
						
						// Form values are read here on the UI thread because the worker thread
						// must not touch views.
						loginRunnable = new LoginRunnable(loginHandler,
								editTextLoginName.getText().toString(), // loginName
								editTextLoginPassword.getText().toString(), // loginPassword
								serverAddress,
								serverPort,
								secondaryAddress,
								secondaryPort,
								loginType);

						loginThread = new Thread(loginRunnable);
						loginThread.start();
					}
				}
			}
		}
	}

	public void shutdownClient() {
		// The connected query result is cast to Boolean, and the shutdown action is sent only
		// while the client reports a connection.
		if (client != null && (Boolean) client
				.getClientData(ClientMessageType.GET_CLIENT_IS_CONNECTED, null)) {
			client.doClientAction(ClientMessageType.ACTION_SHUTDOWN, null);
		}
	}
	
	private static boolean isInteger(String string) {
		boolean valid = true;
		try {
			Integer.parseInt(string);
		} catch (NumberFormatException e) {
			valid=false;
		}
		return valid;
	}
	
	/**
	 * Created in doLogin on the UI thread with the no-argument constructor, so its messages are
	 * handled on the main thread and can update views.
	 */
	class LoginHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// A failure with an empty or missing text dismisses the dialog without a toast.
			if (msg.arg1 == LOGIN_FAILED) {
				if (msg.obj != null) {
					String failureMessage = (String) msg.obj;
					if (failureMessage.length() != 0) {
						Toast.makeText(Login.this, (String) msg.obj, Toast.LENGTH_LONG)
								.show();
					}
				}
				Log.d(LOG_TAG, "Hiding progressDialog");
				progressDialog.dismiss();
				showingProgressDialog = false;
				/*
				 * Even if the login attempt fails, keep retrying automatic
				 * logins. This saves the user time because they don't
				 * have to keep clicking the login button.
				 */
				if(nextLoginType.equals(LoginType.AUTO)) {
					startAutoLogin(false);
				} else if(nextLoginType.equals(LoginType.RECOVERY)) {
					nextLoginType = LoginType.NORMAL;
				}
				
			} else if (msg.arg1 == LOGIN_SUCCEEDED) {
				// The user pressed back but the connect finished anyway, so the new connection and
				// its audio are torn down instead of opening the control panel.
				if (interruptLogin) {
					shutdownClient();
					networkEventHandler.stopAudioRxTx();
					progressDialog.dismiss();
					showingProgressDialog = false;
					interruptLogin = false;
				} else {
					Resources res = getResources();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Login.this);
					SharedPreferences.Editor prefsEditor = prefs.edit();
					EditText editTextLoginName = (EditText) findViewById(R.id.editTextLoginName);
					prefsEditor.putString(res.getString(R.string.pref_login_name),
							editTextLoginName.getText().toString());
					EditText editTextLoginPassword = (EditText) findViewById(R.id.editTextLoginPassword);
					prefsEditor.putString(res.getString(R.string.pref_login_password),
							editTextLoginPassword.getText().toString());
					CheckBox checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
					prefsEditor.putBoolean(res.getString(R.string.pref_login_automatically),
							checkBoxAutoLogin.isChecked());
					// The checkbox state saved here decides the login type the next time this
					// screen resumes.
					nextLoginType = checkBoxAutoLogin.isChecked() ? LoginType.AUTO
							: LoginType.NORMAL;
					prefsEditor.commit();
					progressDialog.dismiss();
					showingProgressDialog = false;
					
					// HONEYCOMB is API level 11.
					if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
					} else {
						// MODE_IN_COMMUNICATION is only available in API level 11+.
						audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
					}
					Intent intent = new Intent(Login.this, ControlPanelActivity.class);
					intent.putExtra(ControlPanelActivity.KEY_APP_VERSION, version);
					intent.putExtra(ControlPanelActivity.KEY_APP_BRANDING, branding);
					// The speakerphone starts on only when neither a wired headset nor Bluetooth
					// SCO audio is active.
					boolean speakerPhoneOnStartup = !(audioManager.isWiredHeadsetOn() || audioManager.isBluetoothScoOn());
					intent.putExtra(ControlPanelActivity.KEY_USE_SPEAKERPHONE_ON_STARTUP,  speakerPhoneOnStartup);
					startActivity(intent);
				}
			} 
		}
	}

	/**
	 * Runs on loginThread and works only from copies of the form values taken on the UI thread.
	 */
	class LoginRunnable implements Runnable {
		private LoginHandler loginHandler;
		private String loginName;
		private String loginPassword;
		private String serverAddress;
		private int serverPort;
		private LoginType loginType;
		private String secondaryAddress;
		private int secondaryPort;

		public LoginRunnable(LoginHandler loginHandler, String loginName,
				String loginPassword, String serverAddress, int serverPort,
				String secondaryAddress, int secondaryPort, LoginType loginType) {
			this.loginHandler = loginHandler;
			this.loginName = loginName;
			this.loginPassword = loginPassword;
			this.serverAddress = serverAddress;
			this.serverPort = serverPort;
			this.loginType = loginType;
			this.secondaryAddress = secondaryAddress;
			this.secondaryPort = secondaryPort;
		}

		/**
		 * Only sets the shared flag; a connect call already under way runs to its end, and the
		 * loop checks the flag before the next attempt.
		 */
		public void interrupt() {
			interruptLogin = true;
		}

		/**
		 * A null result from the connect action means success; any string means failure, and an
		 * empty string means failure without a toast.
		 */
		public void run() {
			String loginResult = null;
			
			// Number of connection attempts depends on the login type
			int numTries = -1;
			switch(loginType) {
			case NORMAL:
				numTries = 1;
				break;
			case RECOVERY:
				numTries = 3;
				break;
			}

			// One map holds every connect parameter and is reused unchanged for each retry.
			HashMap<String, Object> parameterMap =
					new HashMap<String, Object>(5);
			
			/* Parameters for the connect action. */
			parameterMap.put("handler",
					networkEventHandler);
			parameterMap.put("loginName",
					loginName);
			parameterMap.put("loginPassword",
					loginPassword);
			parameterMap.put("serverAddress",
					serverAddress);
			parameterMap.put("serverPort",
					serverPort);
			parameterMap.put("secondaryAddress",
					secondaryAddress);
			parameterMap.put("secondaryPort",
					secondaryPort);
			parameterMap.put("version",
					version);
			parameterMap.put("processorStatistics",
					new AndroidProcessorStatistics(Login.this));
			
			// The loop stops at the first success, because null breaks out, and it does not sleep
			// after the last try. For example, RECOVERY goes fail, 5 s wait, fail, 5 s wait, fail,
			// and reports the last failure text.
			for (int i = 0; i < numTries && !interruptLogin; i++) {
				loginResult = (String) client.doClientAction(
						ClientMessageType.ACTION_CONNECT_ANDROID, parameterMap);
				if (loginResult != null && (i + 1) != numTries) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						// A thread interrupt is treated like a user cancel, so no further attempt
						// is made.
						interruptLogin = true;
					}
				} else
					break;
			}
			// The result is posted to loginHandler so that it is handled on the UI thread.
			Message msg = new Message();
			// Test for Failed login
			if (loginResult != null) {
				msg.arg1 = LOGIN_FAILED;
				if (loginResult.length() > 0) {
					msg.obj = loginResult;
				}
			} else {
				msg.arg1 = LOGIN_SUCCEEDED;
			}
			loginHandler.sendMessage(msg);
		}
	}

	/**
	 * A progress dialog that turns the back key into a request to cancel the running login.
	 */
	public class LoginProgressDialog extends ProgressDialog {
		public LoginProgressDialog(Context context) {
			super(context);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			super.onKeyDown(keyCode, event);
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// loginRunnable is the static, most recent worker, so a dialog shown again after
				// recreation still cancels the right attempt; the key is not consumed because the
				// method returns false.
				loginRunnable.interrupt();
				progressDialogMessage = "Canceling login. Please wait...";
				setMessage(progressDialogMessage);
				break;
			}
			return false;
		}
	}
}
