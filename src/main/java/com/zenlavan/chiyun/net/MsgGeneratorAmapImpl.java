/*
 * Implements MsgGenerator over the Ayla SDK, AMAPCore and a phone-service auth provider. Each
 * account call first checks whether the account is a valid email. Email accounts go through the
 * Ayla login or session manager, and any other account is treated as a phone number and sent with
 * the OEM id. Binding optionally confirms the device on the LAN, then registers it. After a 3 s
 * delay it refreshes the device list and starts background polling of properties before reporting
 * success. Of the Object methods, only getVersion, getOta and nitifyOTA build JSON request
 * strings; the rest return null.
 */
package com.zenlavan.chiyun.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.Response;
import com.aylanetworks.agilelink.framework.AMAPCore;
import com.aylanetworks.aylasdk.AylaAPIRequest;
import com.aylanetworks.aylasdk.AylaDevice;
import com.aylanetworks.aylasdk.AylaEmailTemplate;
import com.aylanetworks.aylasdk.AylaNetworks;
import com.aylanetworks.aylasdk.AylaProperty;
import com.aylanetworks.aylasdk.AylaUser;
import com.aylanetworks.aylasdk.error.AylaError;
import com.aylanetworks.aylasdk.error.ErrorListener;
import com.aylanetworks.aylasdk.setup.AylaRegistrationCandidate;
import com.aylanetworks.aylasdk.setup.AylaSetup;
import com.aylanetworks.aylasdk.setup.AylaSetupDevice;
import com.google.gson.JsonObject;
import com.zenlavan.chiyun.R;
import com.zenlavan.chiyun.amap.AppParameters;
import com.zenlavan.chiyun.amap.GenericDevice;
import com.zenlavan.chiyun.nest.AppApplication;
import com.zenlavan.chiyun.util.LogUtil;
import com.zenlavan.chiyun.util.Utils;
import com.zenlavan.protocol.model.Timer;
import com.sunseaiot.phoneservice.PhoneServiceAuthProvider;

import java.util.List;

public class MsgGeneratorAmapImpl implements MsgGenerator {

	/**
	 * The SMS type is chosen by isReset in getSecurityCode: reset uses "forgot-password",
	 * otherwise "register".
	 */
	public static final String SMS_TYPE_REGISTER = "register";
	public static final String SMS_TYPE_RESET_PSWD = "forgot-password";
	/**
	 * getSecurityCode sends this language with every SMS code request.
	 */
	private static final String LANGUAGE_CHINESE = "chinese";
	private static final String LANGUAGE_ENGLISH = "english";
	/**
	 * Only used to read the app name sent with SMS code requests.
	 */
	private Context context;

	public MsgGeneratorAmapImpl(Context context) {
		this.context = context;
	}

	/**
	 * A new provider is created on each call, so no provider state is kept between calls.
	 */
	private PhoneServiceAuthProvider phoneServiceAuthProvider() {
		return new PhoneServiceAuthProvider();
	}

	@Override
	public void getSecurityCode(String account, String password, String region, boolean isReset, final Response.Listener<Object> responseListener, ErrorListener errorListener) {
		// registerAccount, resetPassword and modifyPassword repeat this email test. An account is
		// therefore handled by the same backend through the whole code-request and confirm flow.
		if (Utils.isEmailValid(account)) {
			if (isReset) {// reset password
				// Email templates come from the AMAPCore session parameters, using the reset
				// fields here and the registration fields for sign-up.
				AMAPCore.SessionParameters sessionParameters = AMAPCore.sharedInstance().getSessionParameters();
				AylaEmailTemplate emailTemplate = new AylaEmailTemplate();
				emailTemplate.setEmailSubject(sessionParameters.resetPasswordEmailSubject);
				emailTemplate.setEmailTemplateId(sessionParameters.resetPasswordEmailTemplateId);
				emailTemplate.setEmailBodyHtml(sessionParameters.resetPasswordEmailBodyHTML);
				AylaNetworks.sharedInstance().getLoginManager().requestPasswordReset(account, emailTemplate, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
					@Override
					public void onResponse(AylaAPIRequest.EmptyResponse response) {
						responseListener.onResponse(response);
					}
				}, errorListener);
			} else {// registry
				AylaUser aylaUser = new AylaUser();
				aylaUser.setEmail(account);
				aylaUser.setPassword(password);
				// This method has no input for these fields, so sign-up fills them with fixed
				// values: "*" names, zip "000", and an empty phone and dev kit number.
				aylaUser.setFirstname("*");
				aylaUser.setLastname("*");
				aylaUser.setCountry(region);
				aylaUser.setZip("000");
				aylaUser.setPhone("");
				aylaUser.setAylaDevKitNum("");


				AMAPCore.SessionParameters sessionParameters = AMAPCore.sharedInstance().getSessionParameters();
				// Final because the sign-up error listener reuses the same template to resend the
				// confirmation email.
				final AylaEmailTemplate emailTemplate = new AylaEmailTemplate();
				emailTemplate.setEmailSubject(sessionParameters.registrationEmailSubject);
				emailTemplate.setEmailTemplateId(sessionParameters.registrationEmailTemplateId);
				emailTemplate.setEmailBodyHtml(sessionParameters.registrationEmailBodyHTML);
				AylaNetworks.sharedInstance().getLoginManager().signUp(aylaUser, emailTemplate, new Response.Listener<AylaUser>() {
					@Override
					public void onResponse(AylaUser response) {
						responseListener.onResponse(response);
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(AylaError error) {
						// account already registered: resend the confirmation email
						if (error.getMessage().contains("has already been taken")) {
							// A successful resend is reported through the same responseListener as
							// a sign-up. Callers can tell them apart only by response type:
							// AylaUser for a new sign-up, EmptyResponse for a resend.
							AylaNetworks.sharedInstance().getLoginManager().resendConfirmationEmail(account, emailTemplate, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
								@Override
								public void onResponse(AylaAPIRequest.EmptyResponse response) {
									responseListener.onResponse(response);
								}
							}, errorListener);
						} else {
							errorListener.onErrorResponse(error);
						}
					}
				});
			}
		} else {
			// Phone path: password and region are not used. The request carries the app name, the
			// OEM id, the SMS type and the language.
			phoneServiceAuthProvider().getSmsCode(account, context.getString(R.string.my_app_name), AppParameters.getOemId(), isReset ? SMS_TYPE_RESET_PSWD : SMS_TYPE_REGISTER, LANGUAGE_CHINESE, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
				@Override
				public void onResponse(AylaAPIRequest.EmptyResponse response) {
					responseListener.onResponse(response);
				}
			}, errorListener);
		}
	}

	@Override
	public void registerAccount(String phone, String newPassword, final String smsCode, final Response.Listener<Object> responseListener, ErrorListener errorListener) {
		if (Utils.isEmailValid(phone)) {
			// Email path: smsCode is passed to confirmSignUp as the confirmation token, and phone
			// and newPassword are not used.
			AylaNetworks.sharedInstance().getLoginManager().confirmSignUp(smsCode, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
				@Override
				public void onResponse(AylaAPIRequest.EmptyResponse response) {
					responseListener.onResponse(response);
				}
			}, errorListener);
		} else {
			// The phone number also serves as first name and nickname, and the last name is "*".
			PhoneServiceAuthProvider.SSOUser ssoUser = new PhoneServiceAuthProvider.SSOUser();
			ssoUser.setPhone(phone);
			ssoUser.setPassword(newPassword);
			ssoUser.setFirstname(phone);
			ssoUser.setLastname("*");
			ssoUser.setNickname(phone);

			phoneServiceAuthProvider().idpSignUp(ssoUser, smsCode, AppParameters.getOemId(), new Response.Listener<PhoneServiceAuthProvider.IdentityProviderAuth.UserBean>() {
				@Override
				public void onResponse(PhoneServiceAuthProvider.IdentityProviderAuth.UserBean response) {
					responseListener.onResponse(response);
				}
			}, errorListener);
		}
	}

	@Override
	public void resetPassword(String account, String securityCode, String newPassword, Response.Listener<AylaAPIRequest.EmptyResponse> responseListener, ErrorListener errorListener) {
		if (Utils.isEmailValid(account)) {
			// For email accounts, account is used only to choose this branch; the reset is keyed
			// by securityCode.
			AylaNetworks.sharedInstance().getLoginManager().resetPassword(securityCode, newPassword, responseListener, errorListener);
		} else {
			phoneServiceAuthProvider().requestPasswordUpdate(newPassword, securityCode, account, AppParameters.getOemId(), responseListener, errorListener);
		}
	}

	@Override
	public void modifyPassword(String account, String oldPassword, String newPassword, final Response.Listener<Object> responseListener, ErrorListener errorListener) {
		if (Utils.isEmailValid(account)) {
			// updatePassword takes the new password before the old one, the reverse of this
			// method's parameters.
			AMAPCore.sharedInstance().getSessionManager().updatePassword(newPassword, oldPassword, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
				@Override
				public void onResponse(AylaAPIRequest.EmptyResponse response) {
					responseListener.onResponse(response);
				}
			}, errorListener);
		} else {
			phoneServiceAuthProvider().updatePassword(newPassword, oldPassword, new Response.Listener<AylaAPIRequest.EmptyResponse>() {
				@Override
				public void onResponse(AylaAPIRequest.EmptyResponse response) {
					responseListener.onResponse(response);
				}
			}, errorListener);
		}
	}

	@Override
	public void logout(Response.Listener<AylaAPIRequest.EmptyResponse> responseListener, ErrorListener errorListener) {
		// Sign-out always goes through the phone provider, with the AMAPCore session manager,
		// whatever the account type.
		phoneServiceAuthProvider().signout(AMAPCore.sharedInstance().getSessionManager(), responseListener, errorListener);
	}

	@Override
	public void setNickname(String account, final String nickname, final Response.Listener<AylaUser> responseListener, final ErrorListener errorListener) {
		// The nickname is stored in the profile's last name field, which sign-up sets to "*".
		if (AMAPCore.sharedInstance().getCurrentUser() != null) {
			final AylaUser aylaUser = new AylaUser(AMAPCore.sharedInstance().getCurrentUser());
			aylaUser.setLastname(nickname);
			AMAPCore.sharedInstance().getSessionManager().updateUserProfile(aylaUser, responseListener, errorListener);
		} else {
			// With no cached user, the profile is fetched first. getNickname caches it as the
			// current user, and the copy is then updated.
			getNickname(account, new Response.Listener<AylaUser>() {
				@Override
				public void onResponse(AylaUser user) {
					AMAPCore.sharedInstance().setCurrentUser(user);
					final AylaUser aylaUser = new AylaUser(AMAPCore.sharedInstance().getCurrentUser());
					aylaUser.setLastname(nickname);
					AMAPCore.sharedInstance().getSessionManager().updateUserProfile(aylaUser, responseListener, errorListener);
				}
			}, errorListener);
		}
	}

	@Override
	public void getNickname(String account, final Response.Listener<AylaUser> responseListener, ErrorListener errorListener) {
		AMAPCore.sharedInstance().getSessionManager().fetchUserProfile(new Response.Listener<AylaUser>() {
			@Override
			public void onResponse(AylaUser aylaUser) {
				// Caching before forwarding lets setNickname build its update from the fetched
				// profile.
				AMAPCore.sharedInstance().setCurrentUser(aylaUser);
				responseListener.onResponse(aylaUser);
			}
		}, errorListener);
	}

	@Override
	public void bind(String account, String dsn, String bindCode, boolean isLan, final Response.Listener<AylaDevice> responseListener, final ErrorListener errorListener) {
		if (isLan) {
			try {
				final AylaSetup aylaSetup = new AylaSetup(AppApplication.getInstance(), AMAPCore.sharedInstance().getSessionManager());
				// Called with 60 as the timeout argument. On success, the device's LAN IP goes
				// into the registration candidate.
				aylaSetup.confirmDeviceConnected(60, dsn, bindCode, new Response.Listener<AylaSetupDevice>() {
					@Override
					public void onResponse(final AylaSetupDevice device) {
						// 局域网注册
						bindDevice(dsn, bindCode, device.getLanIp(), responseListener, errorListener);
					}
				}, errorListener);
			} catch (final AylaError aylaError) {
				// The AylaSetup constructor can throw. The error is posted to the main looper, so
				// errorListener runs there and not inside the bind call.
				aylaError.printStackTrace();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						errorListener.onErrorResponse(aylaError);
					}
				});
			}
		} else {
			// 广域网注册
			bindDevice(dsn, bindCode, null, responseListener, errorListener);
		}

	}

	private void bindDevice(String dsn, String bindCode, String lanIp, final Response.Listener<AylaDevice> responseListener, ErrorListener errorListener) {
		AylaRegistrationCandidate candidate = new AylaRegistrationCandidate();
		LogUtil.d("----- confirmDeviceConnected success");
		candidate.setDsn(dsn);
		candidate.setSetupToken(bindCode);
		// Registration type is APMode on both paths; lanIp is null for a WAN bind.
		candidate.setRegistrationType(AylaDevice.RegistrationType.APMode);
		candidate.setLanIp(lanIp);
		AMAPCore.sharedInstance().getDeviceManager().getAylaRegistration().registerCandidate(candidate, new Response.Listener<AylaDevice>() {
			@Override
			public void onResponse(AylaDevice response) {
				// 刷新 新装的 Ayla 设备
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// The refresh is started before polling so that deviceWithDSN can later
						// find the new device in the manager's list.
						AMAPCore.sharedInstance().getDeviceManager().fetchDevices();
						updateDevProperties(dsn);
						responseListener.onResponse(response);
					}
				}, 3000);
			}
		}, errorListener);
	}

	/**
	 * Polls on a new thread every 2 s for at most 60 s, which gives about 30 passes. Each pass
	 * looks up the device by dsn until it is found. While its set temperature reads 0, it asks for
	 * a property fetch and checks again on the next pass. Polling stops once the value is
	 * non-zero, at the 60 s limit, or on interrupt.
	 */
	private void updateDevProperties(final String dsn) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				long startTimeStamp = SystemClock.elapsedRealtime();
				AylaDevice aylaDevice = null;
				// 不超过1分钟
				while (SystemClock.elapsedRealtime() - startTimeStamp < 60 * 1000) {
					if (aylaDevice == null) {
						// Once found, the device is kept and not looked up again.
						aylaDevice = AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn);
					}
					if (aylaDevice != null) {
						float tempSet = new GenericDevice(aylaDevice).getTemperatureSet();
						// A set temperature of 0 counts as properties not loaded yet. The fetch
						// callbacks are empty, so the new value is only seen on the next pass.
						if (tempSet != 0) {
							break;
						} else {
							aylaDevice.fetchProperties(null,
									new Response.Listener<AylaProperty[]>() {
										@Override
										public void onResponse(AylaProperty[] response) {
										}
									},
									new ErrorListener() {
										@Override
										public void onErrorResponse(AylaError error) {
										}
									});
						}
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}).start();
	}

	@Override
	public void unbind(String dsn, Response.Listener<AylaAPIRequest.EmptyResponse> responseListener, ErrorListener errorListener) {
		AMAPCore.sharedInstance().getDeviceManager().deviceWithDSN(dsn).unregister(responseListener, errorListener);
	}

	@Override
	public void setToken(String token) {

	}

	@Override
	public Object getDevice(String id) {
		return null;
	}

	@Override
	public Object getVersion(String account, String id) {
		// The result is compact JSON in insertion order, such as
		// {"cmd":"get_version","account":"a","id":"b"}.
		JsonObject request = new JsonObject();
		request.addProperty("cmd", "get_version");
		request.addProperty("account", account);
		request.addProperty("id", id);
		return request.toString();
	}

	@Override
	public Object getDiscover(String id) {
		return null;
	}

	@Override
	public Object getOta(String id, String model, int version) {
		JsonObject request = new JsonObject();
		request.addProperty("cmd", "get_ota");
		request.addProperty("id", id);
		request.addProperty("model", model);
		// Example: getOta("A1","M",3) gives {"cmd":"get_ota","id":"A1","model":"M","version":3},
		// with version as a JSON number.
		request.addProperty("version", version);
		return request.toString();
	}

	@Override
	public Object nitifyOTA(String id, String model, int action) {
		JsonObject request = new JsonObject();
		request.addProperty("cmd", "notify_ota");
		request.addProperty("id", id);
		request.addProperty("model", model);
		// action is written as a JSON number, with cmd "notify_ota".
		request.addProperty("action", action);
		return request.toString();
	}

	@Override
	public Object getInfo(String id, String... type) {
		return null;
	}

	@Override
	public Object getTimer(String id, String type) {
		return null;
	}

	@Override
	public Object getVerify(String id, String bindCode) {
		return null;
	}

	@Override
	public Object getPriv(String id, String keyCode) {
		return null;
	}

	@Override
	public Object forgetPassword(String key) {
		return null;
	}

	@Override
	public Object getBindState(String id, String bindCode) {
		return null;
	}

	@Override
	public Object getUnbind(String id, String unbindCode) {
		return null;
	}

	@Override
	public Object getConnection(String id) {
		return null;
	}

	@Override
	public Object setTemperature(String id, String type, float temperature) {
		return null;
	}

	@Override
	public Object setInfo(String id, String key, int mode, float temperature, int humidity, int r_mode, int fan_spd) {
		return null;
	}

	@Override
	public Object setMode(String id, String mode, int state) {
		return null;
	}

	@Override
	public Object setTimer(String id, int dev, String mode, List<Timer.Trigger> triggers) {
		return null;
	}

	@Override
	public Object setLtp(String id, String ltp, int start) {
		return null;
	}

	@Override
	public Object setLtp2(String id, String ltp, int start) {
		return null;
	}

	@Override
	public Object setLtpByPriv(String id, String ltp, int start) {
		return null;
	}

	@Override
	public Object setActive(String id, String ltp, int start) {
		return null;
	}
}
