/*
 * Login screen that fills login, password and server domain from saved settings and authorizes
 * against the server. Accepting the agreement asks for SMS and call log permissions; once they are
 * granted, the SMS history is searched for a message containing the marker, and login and password
 * are parsed from it into the form. authorize validates the input and stores the server domains.
 * It then fetches a Firebase instance id and stores its token and id before starting CheckAuth.
 * CheckAuth checks the credentials in the background and, on success, saves them and opens
 * CallsActivity, with the progress view locking the form meanwhile.
 */
package com.obnodor.online.obnodor24.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.obnodor.online.obnodor24.Main;
import com.obnodor.online.obnodor24.R;
import com.obnodor.online.obnodor24.common.android.modules.AndroidSmsDatabase.AndroidSmsInfo;
import com.obnodor.online.obnodor24.core.MySettings;
import com.obnodor.online.obnodor24.core.PermissionManager;
import com.obnodor.online.obnodor24.core.ObnodorUtils;
import com.obnodor.online.obnodor24.core.database.MyDatabaseHandler;
import com.obnodor.online.obnodor24.core.sync.obnodor.ObnodorSync;

import dev.gardetia.lib.util.Logging.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity {
	
	private static final String TAG = "SettingsActivity";

	private ObnodorUtils utils;
	Context mCtx;
	/**
	 * Counts logo taps; it is never reset, so every tap from the fifth on reveals the domain
	 * fields again.
	 */
	int btnObnodorClickTimes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.main(this, Main.BootType.NORMAL);
		Main.onLaunchActivity(this);
		setContentView(R.layout.activity_login);
		mCtx = this;
		
		// hide top panel
		ActionBar abar = getSupportActionBar();
		abar.hide();
		
		// five taps on the logo reveal the server domain fields
		ImageView btnObnodorLogo = findViewById(R.id.btnObnodorLogo);
		btnObnodorLogo.setOnClickListener(view -> {
			// Pre-increment: taps one to four only count, and the fifth (counter becomes 5) and
			// every later tap fall through.
			if(++btnObnodorClickTimes < 5) return;
			
			TextView textServerDomain = findViewById(R.id.textServerDomain);
			EditText editTextServerDomain = findViewById(R.id.editTextServerDomain);
			TextView textAdditionalServerDomain = findViewById(R.id.textAdditionalServerDomain);
			EditText editTextAdditionalServerDomain = findViewById(R.id.editTextAdditionalServerDomain);

			textServerDomain.setVisibility(View.VISIBLE);
			textServerDomain.setTextColor(getResources().getColor(R.color.colorText));
			editTextServerDomain.setVisibility(View.VISIBLE);
			// Both domain fields are reloaded from settings on each reveal, which overwrites
			// anything typed there.
			editTextServerDomain.setText(MySettings.getString("obnodorDomain", ""));

			textAdditionalServerDomain.setVisibility(View.VISIBLE);
			textAdditionalServerDomain.setTextColor(getResources().getColor(R.color.colorText));
			editTextAdditionalServerDomain.setVisibility(View.VISIBLE);
			editTextAdditionalServerDomain.setText(MySettings.getString("obnodorAdditionalDomain", ""));
		});
		
		TextView tv = findViewById(R.id.textViewAgreement);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Utils
		utils = new ObnodorUtils(mCtx);
		
		// fill fields
		String settings_login = MySettings.getString("obnodorLogin", "");
		String settings_password = MySettings.getString("obnodorPass", "");
		String settings_domain = MySettings.getString("obnodorDomain", "");
		
		EditText editTextLogin = findViewById(R.id.editTextLogin);
		EditText editTextPassword = findViewById(R.id.editTextPassword);
		EditText editTextServerDomain = findViewById(R.id.editTextServerDomain);
		
		// Only non-empty saved values are written, so empty settings leave the fields as the
		// layout defines them.
		if(!settings_login.isEmpty()) {
			editTextLogin.setText(settings_login);
		}
		if(!settings_password.isEmpty()) {
			editTextPassword.setText(settings_password);
		}
		if(!settings_domain.isEmpty()) {
			editTextServerDomain.setText(settings_domain);
		}

		// Hide/Show by selecting close/eye
		editTextPassword.setOnTouchListener((v, event) -> {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				// Counts as a tap on the eye icon when x falls within the width of the right
				// compound drawable (index 2) from the field's right edge, e.g. right 1000 and
				// icon width 48 means x ≥ 952.
				if(event.getRawX() >= (editTextPassword.getRight() - editTextPassword.getCompoundDrawables()[2].getBounds().width())) {
					// toggle visibility

					if(editTextPassword.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
						editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						editTextPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_gray_24dp, 0);
					}
					else {
						editTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
						editTextPassword.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_visibility_off_gray_24dp, 0);
					}

					// move cursor to end of text
					editTextPassword.setSelection(editTextPassword.length());
					// Consuming the event keeps the icon tap from also being handled as a normal
					// touch on the text.
					return true;
				}
			}
			// Any other touch is reported as a click and returns false, so normal cursor placement
			// and editing still happen.
			editTextPassword.performClick();

			return false;
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Main.onCloseActivity(this);
	}

	public void authorize(View v) {
		try {
			EditText editTextLogin = findViewById(R.id.editTextLogin);
			EditText editTextPassword = findViewById(R.id.editTextPassword);
			EditText editTextServerDomain = findViewById(R.id.editTextServerDomain);
			EditText editTextAdditionalServerDomain = findViewById(R.id.editTextAdditionalServerDomain);

			String login = editTextLogin.getText().toString();
			String password = editTextPassword.getText().toString();
			boolean networkAvailable = utils.isNetworkAvailable();
			String server = editTextServerDomain.getText().toString();
			String additionalServer = editTextAdditionalServerDomain.getText().toString();

			// Check for valid input data
			boolean valid = true;

			// validate login
			if(login.equals("")) {
				String text = getString(R.string.pref_msg_login_empty);
				editTextLogin.setError(text);
			}

			// validate password
			if(password.equals("")) {
				String text = getString(R.string.pref_msg_password_empty);
				editTextPassword.setError(text);
			}

			// validate network availability
			if(!networkAvailable) {
				String text = getString(R.string.pref_obnodor_unreachable_network_error);
				Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT).show();
			}

			// validate server
			if(!server.equals("") && !utils.isHostValid(server)) {
				String text = getString(R.string.pref_obnodor_server_domain_error);
				editTextServerDomain.setError(text);
				valid = false;
			}
			// The main domain is stored only when it passed the check, while the additional domain
			// is stored as typed with no check, and both are written before any authorization.
			if (valid)
				MySettings.setString("obnodorDomain", server);
			MySettings.setString("obnodorAdditionalDomain", additionalServer);

			// Check for valid input data
			if(!login.equals("") && !password.equals("") && networkAvailable && valid) {
				// Keeps digits only, e.g. "+7 (900) 123-45-67" becomes "79001234567".
				final String finalLogin = login.replaceAll("[^0-9]", "");
				final String finalPassword = password;

				// Firebase returns the instance id asynchronously; the token and id are stored and
				// CheckAuth is started from the completion callback.
				FirebaseInstanceId.getInstance().getInstanceId()
						.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
							@Override
							public void onComplete(Task<InstanceIdResult> task) {
								if (!task.isSuccessful()) {
									Logger.e("getInstanceId failed -> Exception next");
									Logger.e(Objects.requireNonNull(task.getException()));
									// On failure the user sees a generic error and no
									// authorization is attempted.
									snackbar(R.string.unresolved_error);
									return;
								}

								MySettings.setString("fcmToken", task.getResult().getToken());
								MySettings.setString("fcmId", task.getResult().getId());

								// prepare & check server domain
								if(!server.equals("") && utils.isHostValid(server)) {
									try {
										new URI(server);
									} catch(URISyntaxException e1) {
										Logger.eocf(e1);
									}
								}

								// Runs with the digits-only login and the password exactly as
								// typed.
								new CheckAuth(mCtx, finalLogin, finalPassword).execute();
							}
						});
			}
		}
		catch(Exception e) {
			// Any exception while reading or validating the form is logged and its message shown
			// as a toast.
			Logger.eocf(e);
			Toast.makeText(getBaseContext(), e.getMessage(), Toast .LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Swaps the agreement panel for the login form and asks for both permissions; the SMS lookup
	 * happens in onRequestPermissionsResult.
	 */
	public void agreement(View v) {
		View viewLayoutAgreement = findViewById(R.id.linearLayoutAgreement);
		View viewLayoutContent = findViewById(R.id.linearLayoutContent);

		viewLayoutAgreement.setVisibility(View.GONE);
		viewLayoutContent.setVisibility(View.VISIBLE);

		// ask for READ_SMS and READ_CALL_LOG;
		// the sms with the access code is looked up once they are granted
		PermissionManager.requestPermissions(this,
				Manifest.permission.READ_SMS,
				Manifest.permission.READ_CALL_LOG);
	}

	/**
	 * Result method for the sms and call log permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only PermissionManager.REQUEST_CODE is handled; other request codes are ignored.
		switch(requestCode) {
			case PermissionManager.REQUEST_CODE:
				String login = MySettings.getString("obnodorLogin", "");
				String password = MySettings.getString("obnodorPass", "");

				// With saved credentials, the form is overwritten only when both permissions are
				// held and the latest marked SMS is dated today.
				if(!login.isEmpty() && !password.isEmpty()) {
					// maybe it's a secondary request, check if we have this permissions
					if(!PermissionManager.hasPermissions(this,
							Manifest.permission.READ_SMS,
							Manifest.permission.READ_CALL_LOG)) {
						return;
					}

					// and then check for our ACCESS CODE
					AndroidSmsInfo callInfo = findObnodorSms();
					// Null when no SMS body contains the marker.
					if(callInfo == null) return;

					// check whether it was made today!
					// if not - exit
					if(!ObnodorUtils.wasMadeToday(callInfo.date)) return;
					fillFormBySms(callInfo);
				}
				else {
					// first request - check sms for authorization
					checkObnodorSmsAndFillForm();
				}
				break;
		}
	}

	/**
	 * Logs the result code and the extras of a returned result
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.w("resultCode = " + resultCode);

		Bundle extras = data.getExtras();
		if(extras == null) return;

		for (String key : extras.keySet()) {
			Logger.docf(key + " : " + (extras.get(key) != null ? extras.get(key) : "NULL"));
		}
	}

	/**
	 * Returns the last matching message in the order getSmsHistory lists them, or null when none
	 * match.
	 */
	private AndroidSmsInfo findObnodorSms() {
		AndroidSmsInfo result = null;

		List<AndroidSmsInfo> arr = new MyDatabaseHandler(this).callsTable.getSmsHistory();
		for(AndroidSmsInfo sms : arr) {
			if(!sms.body.contains("Obnodor24:")) continue;
			result = sms;
		}

		return result;
	}

	private void checkObnodorSmsAndFillForm() {
		// Parse sms messages somehow
		String pattern = "LOGIN: (.*)[\\s\\S]*PASSWORD: (.*)";
		Pattern p = Pattern.compile(pattern, Pattern.MULTILINE);

		List<AndroidSmsInfo> arr = new MyDatabaseHandler(this).callsTable.getSmsHistory();
		// Every parsed message overwrites the fields, so the last match in history order is the
		// one left in the form.
		for(AndroidSmsInfo sms : arr) {
			if(!sms.body.contains("Obnodor24:")) continue;

			Matcher m = p.matcher(sms.body);
			if(!m.find()) continue;

			// The greedy ".*: " strips everything up to the last ": " in the captured text, e.g.
			// "code: 123" becomes "123"; text without ": " is kept whole.
			String login = m.group(1).replaceAll(".*: ", "");
			String password = m.group(2).replaceAll(".*: ", "");

			EditText editTextLogin = findViewById(R.id.editTextLogin);
			EditText editTextPassword = findViewById(R.id.editTextPassword);
			editTextLogin.setText(login);
			editTextPassword.setText(password);
		}
	}



	/**
	 * Parses a single message with the same pattern and stripping as checkObnodorSmsAndFillForm
	 * and leaves the form unchanged when it does not match.
	 */
	private void fillFormBySms(AndroidSmsInfo sms) {
		// Parse sms messages somehow
		String pattern = "LOGIN: (.*)[\\s\\S]*PASSWORD: (.*)";
		Pattern p = Pattern.compile(pattern, Pattern.MULTILINE);

		Matcher m = p.matcher(sms.body);
		if(!m.find()) return;

		String login = m.group(1).replaceAll(".*: ", "");
		String password = m.group(2).replaceAll(".*: ", "");

		EditText editTextLogin = findViewById(R.id.editTextLogin);
		EditText editTextPassword = findViewById(R.id.editTextPassword);
		editTextLogin.setText(login);
		editTextPassword.setText(password);
	}

	/**
	 * Overload for string resources; the private String overload shows messages returned by the
	 * server with the same colours.
	 */
	public void snackbar(int txt) {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_login), txt, Snackbar.LENGTH_LONG);
		
		View sbView = snackbar.getView();
		TextView textView = sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(R.color.colorAccent));
		sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		
		snackbar.show();
	}
	private void snackbar(String txt) {
		Snackbar snackbar = Snackbar.make(findViewById(R.id.activity_login), txt, Snackbar.LENGTH_LONG);
		
		View sbView = snackbar.getView();
		TextView textView = sbView.findViewById(R.id.snackbar_text);
		textView.setTextColor(getResources().getColor(R.color.colorAccent));
		sbView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
		
		snackbar.show();
	}

	/**
	 * Locks login, password and the authorize button while the request runs; the domain fields
	 * stay editable.
	 */
	public void showProgressBar() {
		View viewLayoutProgress = findViewById(R.id.linearLayoutProgress);
		EditText editTextLogin = findViewById(R.id.editTextLogin);
		EditText editTextPassword = findViewById(R.id.editTextPassword);
		Button buttonAuthorize = findViewById(R.id.buttonAuthorize);

		viewLayoutProgress.setVisibility(View.VISIBLE);

		editTextLogin.setEnabled(false);
		editTextPassword.setEnabled(false);
		buttonAuthorize.setEnabled(false);
	}
	public void hideProgressBar() {
		View viewLayoutProgress = findViewById(R.id.linearLayoutProgress);
		EditText editTextLogin = findViewById(R.id.editTextLogin);
		EditText editTextPassword = findViewById(R.id.editTextPassword);
		Button buttonAuthorize = findViewById(R.id.buttonAuthorize);

		viewLayoutProgress.setVisibility(View.GONE);

		editTextLogin.setEnabled(true);
		editTextPassword.setEnabled(true);
		buttonAuthorize.setEnabled(true);
	}

	/**
	 * Inner, non-static class, so it calls the activity's progress, snackbar and startActivity
	 * methods directly.
	 */
	public class CheckAuth extends AsyncTask<String, Void, String> {
		private Context mCtx;
		private String login, password;
		
		public CheckAuth(Context ctx, String _login, String _password) {
			mCtx = ctx;
			login = _login;
			password = _password;
		}
		
		@Override
		protected void onPreExecute() {
			showProgressBar();
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Runs on the worker thread; only the exact reply "OK" counts as success, and any
			// other reply is shown to the user.
			String result = ObnodorSync.checkAuth(mCtx, login, password);
			if(result.equals("OK")) {
				// Sync is enabled and the credentials are saved only after a successful check;
				// these saved values later prefill the form and decide the branch in
				// onRequestPermissionsResult.
				MySettings.setBool("bObnodorSyncEnabled", true);
				MySettings.setInteger("configCloudItem", 1);

				MySettings.setString("obnodorLogin", login);
				MySettings.setString("obnodorPass", password);
				
				Intent i = new Intent(mCtx, CallsActivity.class);
				// CallsActivity is started before getSettings, which then runs on this same worker
				// thread, so the progress view stays up until it returns.
				startActivity(i);
				
				// also sync settings
				ObnodorSync.getSettings(mCtx);
			}
			else {
				// An empty reply is replaced by the generic unresolved-error text.
				if(result.equals("")) {
					result = mCtx.getString(R.string.unresolved_error);
				}
				final String message = result;
				// doInBackground is not on the UI thread, so the snackbar is posted to it.
				runOnUiThread(() -> snackbar(message));
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground finishes, on success or failure, and
			// unlocks the form.
			hideProgressBar();
		}
	}
}
