/*
 * Drives phone-number verification during registration: the user types a code sent by SMS, it is
 * submitted through SMSSDK, and a success report leads on to CreateAccountActivity. A one-second
 * Timer counts down from 60 on the UI thread; once the count drops below zero, isTimeOut is set
 * and the countdown reports a failure. eventHandler posts each submit result with runOnUiThread
 * into handleVerification. Which fallback buttons appear depends on a per-number verify count kept
 * in shared preferences. The voice-call button raises that count and restarts the countdown on a
 * second timer.
 */
package com.solredex.phone.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.solredex.phone.AppManager;
import com.solredex.phone.R;
import com.solredex.phone.activities.LinphoneGenericActivity;
import com.solredex.phone.model.user.RegInfo;
import com.solredex.phone.utils.LinphoneUtils;
import com.solredex.phone.utils.SharedPreferencesUtils;
import com.solredex.phone.utils.StringUtils;
import com.solredex.phone.view.widgets.VerificationCode;
import com.solredex.phone.view.widgets.VerificationCodeListener;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyPhoneNumberActivity extends LinphoneGenericActivity implements VerificationCodeListener {
	private String localNumber;
	private String countryCode;
	private EditText etInfo;
	private VerificationCode vCode;
	private TextView tvTimer;
	/**
	 * Seconds left in the current countdown. Either timer decrements it from 60, and it goes
	 * negative once time runs out, which is what sets isTimeOut.
	 */
	private int totalTime;
	private Button verifyLater;
	private Button voiceCall;
	private Button changeNumber;
	private ImageView ivStatus;
	private EditText etStatus;
	/**
	 * Set only by a countdown tick that finds totalTime below zero. While true, typed codes are
	 * ignored, and the change-number and verify-later buttons finish this activity.
	 */
	boolean isTimeOut = false;
	private boolean isSmsType = true;
	/**
	 * Each java.util.Timer drives one countdown. A cancelled Timer cannot be scheduled again, so
	 * cancelling either one is final for this activity instance.
	 */
	private Timer smsTimer = new Timer();
	private Timer voiceTimer = new Timer();
	/**
	 * Stops the same code from being submitted twice while a request is pending. It is cleared on
	 * submit and set back only by a -1 result.
	 */
	private boolean canSubmitVerify = true;

	/**
	 * Applies an outcome on the UI thread. The result codes are local to this class: 0 is success,
	 * -1 is a wrong code or an expiry, and -2 is the status 467 error. eventHandler and both
	 * countdowns produce them.
	 */
	final void handleVerification(int verifyResult) {
		if (0 == verifyResult) {
			//验证成功
			SMSSDK.unregisterEventHandler(eventHandler);
			// Stop both countdowns so that no later tick reports a timeout after the success.
			smsTimer.cancel();
			voiceTimer.cancel();
			ivStatus.setImageResource(R.drawable.ic_verification_pass);
			// The code is read now, so CreateAccountActivity receives exactly what was just
			// verified.
			final String code = vCode.getCode();
			// The attempt count is keyed by country code followed by local number, so country 44
			// with number 7700 uses the key 447700.
			SharedPreferencesUtils.clearVerifyTimes(getApplicationContext(), countryCode + localNumber);
			// The one-second delay leaves the pass icon visible before the next screen opens.
			LinphoneUtils.dispatchOnUIThreadAfter(() -> {
				Intent intent = new Intent(this, CreateAccountActivity.class);
				intent.putExtra("verification_code", code);
				startActivity(intent);
			}, 1000);

		} else if (-1 == verifyResult) {
			// A -1 result ends the pending request, so another submit is allowed.
			canSubmitVerify = true;
			vCode.setEnabled(true);
			ivStatus.setImageResource(R.drawable.ic_verification_failure);

			// With time left, the code was simply wrong; with none left, this is the countdown's
			// expiry path.
			if (totalTime > 0) {
				etStatus.setText(getString(R.string.reg_act_verify_phone_number_et_status_incorrect_code));
				etStatus.setVisibility(View.VISIBLE);
				hideKeyBoard();
				// After two seconds, the boxes are cleared, the message is hidden and the keyboard
				// reopens for another try.
				LinphoneUtils.dispatchOnUIThreadAfter(() -> {
					vCode.setCodeValues("");
					etStatus.setVisibility(View.INVISIBLE);
					vCode.showInputMethod();
					ivStatus.setImageResource(R.drawable.ic_countdown_clock_black_24dp);
				}, 2000);

			} else {
				vCode.setEnabled(false);
				vCode.setCodeValues("");
				etStatus.setText(getString(R.string.reg_act_verify_phone_number_et_status_incomplete_code));
				etStatus.setVisibility(View.VISIBLE);

				// A count of 1 offers change number or voice call, and a count of 2 offers only
				// verify later; any other count changes no buttons.
				int timesOfVerify = SharedPreferencesUtils.getVerifyTimes(getApplicationContext(), countryCode + localNumber);
				if (1 == timesOfVerify) {
					//第一次验证失败, 过期并是短信类型
					changeNumber.setVisibility(View.VISIBLE);
					voiceCall.setVisibility(View.VISIBLE);
					verifyLater.setVisibility(View.INVISIBLE);
					// Without this cancel, the SMS countdown would keep ticking below zero and
					// re-enter this branch every second.
					smsTimer.cancel();

				} else if (2 == timesOfVerify) {
					//第二次验证失败，过期并且是语音验证
					changeNumber.setVisibility(View.INVISIBLE);
					voiceCall.setVisibility(View.INVISIBLE);
					verifyLater.setVisibility(View.VISIBLE);
					voiceTimer.cancel();
				}
				hideKeyBoard();

			}

		} else if (-2 == verifyResult) {
			//验证码错误
			totalTime = 0;
			// totalTime was just zeroed, so onVerifyCodeListener will neither submit again nor
			// treat later typing as having time left.
			vCode.setCodeValues("");
			vCode.setEnabled(false);
			etStatus.setText(getString(R.string.reg_act_verify_phone_number_et_status_invalid_code));
			etStatus.setVisibility(View.VISIBLE);
			ivStatus.setImageResource(R.drawable.ic_verification_failure);

			int timesOfVerify = SharedPreferencesUtils.getVerifyTimes(getApplicationContext(), countryCode + localNumber);
			// Unlike the expiry path, a count of 1 here shows only verify later.
			if (1 == timesOfVerify) {
				//第一次验证失败, 过期并是短信类型
				changeNumber.setVisibility(View.INVISIBLE);
				voiceCall.setVisibility(View.INVISIBLE);
				verifyLater.setVisibility(View.VISIBLE);
				smsTimer.cancel();

			} else if (2 == timesOfVerify) {
				//第二次验证失败，过期并且是语音验证
				changeNumber.setVisibility(View.INVISIBLE);
				voiceCall.setVisibility(View.INVISIBLE);
				verifyLater.setVisibility(View.VISIBLE);
				voiceTimer.cancel();
			}
		}
	}

	private EventHandler eventHandler = new EventHandler() {
		// Only EVENT_SUBMIT_VERIFICATION_CODE is acted on, and every outcome is posted to the UI
		// thread because it touches views.
		public void afterEvent(int event, int result, Object data) {
			Log.e("solredex", "event:" + event + ";" + "result:" + result + ";data:" + data);
			switch (event) {
				case SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE:
					if (result == SMSSDK.RESULT_COMPLETE) {
						runOnUiThread(() -> handleVerification(0));
					} else if (result == SMSSDK.RESULT_ERROR) {
						// On error, a Throwable message is parsed as JSON. Status 467 maps to -2;
						// any other status, an unparseable message or a non-Throwable payload maps
						// to -1.
						if (data instanceof Throwable) {
							try {
								JSONObject jsonObject = new JSONObject(((Throwable) data).getMessage());
								int status = jsonObject.getInt("status");
								if (467 == status) {
									// invalid code, handle illegal user input
									runOnUiThread(() -> handleVerification(-2));
								} else {
									//验证码错误
									runOnUiThread(() -> handleVerification(-1));
								}
							} catch (JSONException e) {
								e.printStackTrace();
								//验证码错误
								runOnUiThread(() -> handleVerification(-1));
							}
						} else {
							//验证码错误
							runOnUiThread(() -> handleVerification(-1));
						}

					} else {
						//验证码错误
						runOnUiThread(() -> handleVerification(-1));
					}
					break;
			}
		}
	};

	protected void hideKeyBoard() {
		// The decor view's window token is used, so the keyboard is hidden whichever view has
		// focus.
		InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != inputMethodManager) {
			inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_act_verify_phone_number);

		// at the time onCreate is next called after onDestroy, ensure register event handler for sms sdk
		SMSSDK.registerEventHandler(eventHandler);

		etInfo = findViewById(R.id.reg_act_verify_phone_number_et_information);
		// The number comes from the RegInfo held by AppManager and is shown as a plus sign and the
		// country code, then the formatted local number.
		final RegInfo regInfo = AppManager.getInstance().getRegInfo();
		countryCode = regInfo.getCountryCode();
		localNumber = regInfo.getLocalNumber();
		String numberWithoutRegionCode = StringUtils.formatDisplayNumber(localNumber);
		final String phoneNumber = "+" + countryCode + " " + numberWithoutRegionCode;
		etInfo.setText(String.format(getString(R.string.reg_act_verify_phone_number_et_information_sms), phoneNumber));

		vCode = findViewById(R.id.reg_act_verify_phone_number_vc);
		// this should be set to true if want to show input method
		vCode.setEnabled(true);
		vCode.showInputMethod();
		vCode.setOnListener(this);

		tvTimer = findViewById(R.id.reg_act_verify_phone_number_tv_timer);
		// Both countdowns restart from this 60-second value.
		final int TOTAL_TIME = 60;
		totalTime = TOTAL_TIME;

		ivStatus = findViewById(R.id.reg_act_verify_phone_number_iv_status);
		ivStatus.setImageResource(R.drawable.ic_countdown_clock_black_24dp);
		etStatus = findViewById(R.id.reg_act_verify_phone_number_et_status);
		etStatus.setVisibility(View.INVISIBLE);

		changeNumber = findViewById(R.id.reg_act_verify_phone_number_btn_change_number);
		changeNumber.setVisibility(View.INVISIBLE);
		changeNumber.setOnClickListener(v -> {
			// When time has run out, the handler and timers are torn down and this activity
			// finishes before the number entry screen opens. Otherwise EnterPhoneNumberActivity
			// simply opens on top.
			if (isTimeOut) {
				//clear all timer
				SMSSDK.unregisterEventHandler(eventHandler);
				smsTimer.cancel();
				voiceTimer.cancel();
				finish();
			}
			startActivity(new Intent(VerifyPhoneNumberActivity.this, EnterPhoneNumberActivity.class));
		});

		voiceCall = findViewById(R.id.reg_act_verify_phone_number_btn_voice_call);
		voiceCall.setVisibility(View.INVISIBLE);
		voiceCall.setOnClickListener(v -> {
			String key = countryCode + localNumber;
			// The count is raised before the voice request, so a count of 1 becomes 2 and a later
			// expiry or -2 result takes the verify-later branch.
			SharedPreferencesUtils.addVerifyTimes(getApplicationContext(), key);

			isSmsType = false;  // use voice call to verify
			SMSSDK.getVoiceVerifyCode(countryCode, localNumber);
			etInfo.setText(String.format(getString(R.string.reg_act_verify_phone_number_et_information_voice), phoneNumber));
			// The SMS countdown stops and a fresh 60-second countdown runs on voiceTimer, sharing
			// totalTime.
			smsTimer.cancel();
			//start new timer
			totalTime = TOTAL_TIME;
			ivStatus.setImageResource(R.drawable.ic_countdown_clock_black_24dp);
			// this should be set to true if want to show input method
			vCode.setEnabled(true);
			vCode.setCodeValues("");
			vCode.showInputMethod();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(() -> {
						// This tick matches the SMS one: the first tick at delay 0 turns 60 into
						// 59, and the tick after 0 gives -1, which is the timeout.
						totalTime--;
						if (totalTime >= 0) {
							isTimeOut = false;
							if (totalTime > 9) {
								String format = getString(R.string.countdown_timer_display_format_10_above);
								tvTimer.setText(String.format(format, totalTime));
							} else {
								//小于10秒，则在倒数前面显示0
								String format = getString(R.string.countdown_timer_display_format_10_below);
								tvTimer.setText(String.format(format, totalTime));
							}
						} else {
							isTimeOut = true;
							handleVerification(-1);
						}
					});
				}
			};
			// Zero delay with a 1000 ms period updates the display at once and then every second.
			voiceTimer.schedule(task, 0, 1000);
			etStatus.setVisibility(View.INVISIBLE);
			changeNumber.setVisibility(View.INVISIBLE);
			voiceCall.setVisibility(View.INVISIBLE);
			verifyLater.setVisibility(View.INVISIBLE);
		});

		verifyLater = findViewById(R.id.reg_act_verify_phone_number_btn_verify_later);
		verifyLater.setVisibility(View.INVISIBLE);
		verifyLater.setOnClickListener(v -> {
			// This listener is identical to the change-number button's.
			if (isTimeOut) {
				//clear all timer
				SMSSDK.unregisterEventHandler(eventHandler);
				smsTimer.cancel();
				voiceTimer.cancel();
				finish();
			}
			startActivity(new Intent(VerifyPhoneNumberActivity.this, EnterPhoneNumberActivity.class));
		});

		isTimeOut = false;
		isSmsType = true; //default use sms session to check
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The task runs on the Timer's own thread, so the decrement and the view updates
				// are posted to the UI thread.
				runOnUiThread(() -> {
					totalTime--;
					if (totalTime >= 0) {
						isTimeOut = false;
						// Values above 9 and values of 9 or less use separate format strings, so 5
						// gets a leading zero.
						if (totalTime > 9) {
							//大于9秒，照常显示
							String format = getString(R.string.countdown_timer_display_format_10_above);
							tvTimer.setText(String.format(format, totalTime));
						} else {
							//小于10秒，则在倒数前面显示00
							String format = getString(R.string.countdown_timer_display_format_10_below);
							tvTimer.setText(String.format(format, totalTime));
						}

					} else {
						isTimeOut = true;
						// handle time out
						handleVerification(-1);
					}
				});
			}
		};
		smsTimer.schedule(task, 0, 1000);
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Every SMSSDK handler is unregistered, not only this one, and both timers stop so no tick
		// reaches a destroyed activity.
		SMSSDK.unregisterAllEventHandler();
		smsTimer.cancel();
		voiceTimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	public void onVerifyCodeListener(String code, boolean isInputCompleted) {
		if (isTimeOut) {
			return;
		}

		if (!isInputCompleted) {
			// Partial input with time left only hides an old message. With no time left, fallback
			// buttons are shown by attempt count, as on the expiry path.
			if (totalTime > 0) {
				etStatus.setVisibility(View.INVISIBLE);
			} else {
				etStatus.setText(getString(R.string.reg_act_verify_phone_number_et_status_incomplete_code));
				etStatus.setVisibility(View.VISIBLE);
				ivStatus.setImageResource(R.drawable.ic_verification_failure);
				String key = countryCode + localNumber;
				int timesOfVerify = SharedPreferencesUtils.getVerifyTimes(getApplicationContext(), key);
				Log.i("Verify", "The verify times is: " + timesOfVerify);

				//过期,显示其他按钮的地点,需要分两种情况, 短信和语音通知
				if (1 == timesOfVerify) {
					//第一次验证失败,过期并是短信类型
					changeNumber.setVisibility(View.VISIBLE);
					voiceCall.setVisibility(View.VISIBLE);
					verifyLater.setVisibility(View.INVISIBLE);
				} else if (2 == timesOfVerify) {
					//第二次验证失败，过期并且是语音验证
					changeNumber.setVisibility(View.INVISIBLE);
					voiceCall.setVisibility(View.INVISIBLE);
					verifyLater.setVisibility(View.VISIBLE);
				}
			}

		} else {
			// the specific clause ensure eventHandle will not be executed when time out
			if (canSubmitVerify && totalTime > 0) {
				// The flag is cleared before submitting, so further completed inputs are dropped
				// until a -1 result resets it.
				canSubmitVerify = false;

				Log.i("VerifyPhoneNumber", "the country code is: " + countryCode);
				Log.i("VerifyPhoneNumber", "the number is: " + localNumber);
				SMSSDK.submitVerificationCode(countryCode, localNumber, code);
			}
		}
	}

}
