/*
 * Verifies the user's phone by a six-digit SMS code. The code can be typed into six chained
 * single-character boxes or arrive through a broadcast carrying a "code" extra, and either way it
 * goes to api.checkSmsCode. A 120-second countdown keeps the "call me" option disabled until it
 * ends. The user can also resend the SMS or log out. When the check succeeds and returns a
 * non-empty msg, closing that dialog calls done(), which opens LauncherActivity and closes this
 * screen.
 */
package quarirel.trucker.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import quarirel.commons.model.UserModel;
import quarirel.commons.ui.BaseActivity;
import quarirel.commons.ui.custom.LockEditText;
import quarirel.commons.ui.dialogs.OKDialog;
import quarirel.commons.ui.dialogs.OKDialogCallback;
import quarirel.commons.utils.Api;
import quarirel.commons.utils.ApiResponseHandler;
import quarirel.commons.utils.Progress;
import quarirel.trucker.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSActivity extends BaseActivity implements OKDialogCallback {
	private static final String TAG = SMSActivity.class.getSimpleName();

	private LockEditText etCode1;
	private LockEditText etCode2;
	private LockEditText etCode3;
	private LockEditText etCode4;
	private LockEditText etCode5;
	private LockEditText etCode6;
	private TextView txtResend;
	private TextView txtLogout;
	private TextView txtCellPhone;
	private Button btnCallMe;
	/**
	 * Seconds until "call me" is allowed. It starts at 120, and onFinish sets it to 0, which is
	 * the only value the click handler accepts.
	 */
	private int counter;
	private CountDownTimer contagem;
	private BroadcastReceiver receiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place when the base onCreate
		// runs.
		mustBeLogged = false;
		super.onCreate(savedInstanceState);
		counter = 120;
		setContentView(R.layout.activity_sms);

		loadComponents();
		loadActions();
	}

	@Override
	protected void onPause() {
		// The receiver is registered in onResume and removed here, so broadcast codes are handled
		// only while this screen is in the foreground.
		unregisterReceiver(receiver);
		super.onPause ();
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("quarirel.commons.action.sms_broadcast");
		registerReceiver(receiver, filter);
	}

	private void loadComponents() {
		etCode1 = (LockEditText) findViewById(R.id.etCode1);
		etCode2 = (LockEditText) findViewById(R.id.etCode2);
		etCode3 = (LockEditText) findViewById(R.id.etCode3);
		etCode4 = (LockEditText) findViewById(R.id.etCode4);
		etCode5 = (LockEditText) findViewById(R.id.etCode5);
		etCode6 = (LockEditText) findViewById(R.id.etCode6);
		txtResend = (TextView) findViewById(R.id.txtResend);
		txtLogout = (TextView) findViewById(R.id.txtLogout);
		txtCellPhone = (TextView) findViewById(R.id.txtCellPhone);
		btnCallMe = (Button) findViewById(R.id.btnCallMe);
	}

	private void loadActions() {
		try {
			// Concatenating with "" turns cellphone into text. The empty catch ignores a missing
			// user.
			txtCellPhone.setText("" + app.user.cellphone);
		} catch (Exception e) {};

		// Each box is linked to its next and previous neighbour; the first box has no previous and
		// the last has no next.
		etCode1.setNeighbours(etCode2, null);
		etCode2.setNeighbours(etCode3, etCode1);
		etCode3.setNeighbours(etCode4, etCode2);
		etCode4.setNeighbours(etCode5, etCode3);
		etCode5.setNeighbours(etCode6, etCode4);
		etCode6.setNeighbours(null, etCode5);

		txtLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				api.logout();
				Intent intent = new Intent(context, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
				startActivity(intent);
				finish();
			}
		});

		txtResend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Progress(context);
				showProgress();
				api.resendSmsCode(new ApiResponseHandler() {
					@Override
					public void onSuccess(JSONObject json) {
						dismissProgress();
						try {
							// getString throws when "msg" is absent, and the empty catch means no
							// dialog is shown in that case.
							if (!json.getString("msg").isEmpty())
								new OKDialog(context).alertOK(json.getString("msg"));
						} catch (JSONException e) {}
					}

					@Override
					public void onError(int errno, ArrayList<String> errmsg) {
						dismissProgress();
						new OKDialog(context).alert(errmsg.get(0));
					}
				});
			}
		});

		etCode6.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Typing the sixth digit submits all six boxes. Deleting it moves focus back to
				// the fifth box.
				if (etCode6.getText().toString().length() == 1) {
					sendCode();
				}
				if (etCode6.getText().toString().length() == 0)
				{
					etCode5.requestFocus();
				}
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		btnCallMe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicks made before the countdown finishes are ignored.
				if (counter == 0) {
					new Progress(context);
					showProgress();
					api.callSmsCode(new ApiResponseHandler() {
						@Override
						public void onSuccess(JSONObject json) {
							dismissProgress();
							try {
								if (!json.getString("msg").isEmpty())
									new OKDialog(context).alertOK(json.getString("msg"));
							} catch (JSONException e) {}
						}

						@Override
						public void onError(int errno, ArrayList<String> errmsg) {
							dismissProgress();
							new OKDialog(context).alert(errmsg.get(0));
						}
					});
				}
			}
		});

		receiver = new BroadcastReceiver(){
					@Override
					public void onReceive(Context context, Intent intent) {
						// The action is checked again, and any failure reading the "code" extra is
						// silently ignored.
						if(intent!=null && intent.getAction().equals("quarirel.commons.action.sms_broadcast")) {
							Log.d(TAG, "onReceiveSMS");
							try {
								String code = intent.getExtras().getString("code");
								// The received code is sent as it is, without being copied into
								// the six boxes.
								sendCode(code);
							} catch (Exception e) {}
						}
					}
				};

		// With counter at 120 this runs for 120000 ms and ticks once per second.
		contagem = new CountDownTimer(counter*1000, 1000) {
			public void onTick(long millisUntilFinished) {
				// For example, 95000 ms gives sec 95 and min 1, so the label reads "Ligue-me em
				// 01:35s".
				int sec = ((int)millisUntilFinished)/1000;
				int min = sec/60;
				btnCallMe.setText("Ligue-me em "+String.format("%02d", min)+":"+String.format("%02d", sec-min*60)+"s");
			}
			public void onFinish() {
				counter = 0;
				btnCallMe.setText("Ligue-me");
				btnCallMe.setTextColor(getResources().getColor(R.color.gray1));
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		// The countdown would otherwise keep updating this closed screen until it ends.
		contagem.cancel();
		super.onDestroy();
	}

	@Override
	public void done() {
		// Reached through then(SMSActivity.this) once the success message dialog completes.
		startActivity(new Intent(this, LauncherActivity.class));
		finish();
	}

	/**
	 * Empty boxes add nothing, so the result can be shorter than six characters.
	 */
	private String getCode() {
		return etCode1.getText().toString()+
			   etCode2.getText().toString()+
			   etCode3.getText().toString()+
			   etCode4.getText().toString()+
			   etCode5.getText().toString()+
			   etCode6.getText().toString();
	}
	private void sendCode() {
		sendCode(getCode());
	}
	private void sendCode(String code) {
		new Progress(this);
		showProgress();
		api.checkSmsCode(code, new ApiResponseHandler() {
			@Override
			public void onSuccess(JSONObject json) {
				dismissProgress();
				try {
					// The user is stored only if the response has a "user" object with an "id". A
					// missing "user" throws, and the catch skips saving.
					if (json.getJSONObject("user").has("id")) {
						JSONObject userJson = json.getJSONObject("user");
						app.user = UserModel.GetObjectJson(userJson);
						Api.saveLogin(userJson);
					}
				} catch (JSONException e) {}
				// This separate try lets the message be handled even when saving the user failed.
				try {
					if (!json.getString("msg").isEmpty())
						new OKDialog(context).alertOK(json.getString("msg")).then(SMSActivity.this);
				} catch (JSONException e) {}
			}

			@Override
			public void onError(int errno, ArrayList<String> errmsg) {
				dismissProgress();
				new OKDialog(context).alert(errmsg.get(0));
			}
		});
	}

}
