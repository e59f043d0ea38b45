package com.garsavo.opmw.util;

import android.net.Uri;

import com.garsavo.opmw.ApplicationState;
import com.garsavo.opmw.connection.TokenRenewalEvent;

import org.greenrobot.eventbus.EventBus;

public class PrefsUtils {

	private static final String LOG_TAG = PrefsUtils.class.getSimpleName();

	private static final boolean DBG = false;

	/**
	 * Each nullable field means "not loaded yet": null triggers a read from appPrefs, and a
	 * non-null value, including an empty string, is returned without touching storage again.
	 */
	private static String token;
	private static String tokenReauth;
	private static Boolean isPushEnabled;
	private static String registrationLanguageCode;

	private static String server;
	private static String userName;
	private static String uniqueId;

	private static Boolean crashReportingDisabled;

	private static String password;
	private static String passwordType;
	private static Boolean rememberMe;

	private static Integer userId;
	private static Integer custId;

	/**
	 * Unboxes the cached Integer; a missing key yields 0, and a read failure stores 0 so the next
	 * read succeeds.
	 */
	public static int getCustId(ApplicationState rec) {
		if (custId != null) {
			return custId;
		}
		try {
			custId = rec.appPrefs.getInt("cust_id", 0);
			return custId;
		} catch (Exception e) {
			custId = 0;
			setCustId(rec, custId);
			return custId;
		}
	}

	public static String getNonce(ApplicationState rec) {
		String nonce = "";
		try {
			String storedNonce = rec.appPrefs.getString("nonce", "");
			if (storedNonce.length() < 1) {
				return storedNonce;
			}
			nonce = rec.obfuscator.unobfuscate(storedNonce);
		} catch (Exception e) {
			setNonce(rec, "");
		}
		return nonce;
	}

	public static String getPassword(ApplicationState rec) {
		if (password != null) {
			return password;
		}
		try {
			String storedPassword = rec.appPrefs.getString("password", "");
			// An empty stored password is returned without being cached, so later calls read
			// storage again until a non-empty value is found.
			if (storedPassword.length() < 1) {
				return storedPassword;
			}
			password = rec.obfuscator.unobfuscate(storedPassword);
			return password;
		} catch (Exception e) {
			setPassword(rec, "");
			password = "";
			return password;
		}
	}

	public static String getPasswordType(ApplicationState rec) {
		if (passwordType != null) {
			return passwordType;
		}
		try {
			passwordType = rec.appPrefs.getString("password_type", "");
			return passwordType;
		} catch (Exception e) {
			setPasswordType(passwordType, rec);
			return passwordType;
		}
	}

	/**
	 * Returns true whatever setRememberMeStatus has stored under remember_me.
	 */
	public static boolean getRememberMeStatus(ApplicationState rec) {
		return true;
	}

	public static String getRegistrationLanguageCode(ApplicationState rec) {
		String regCode = "";
		if (registrationLanguageCode != null) {
			return registrationLanguageCode;
		}
		try {
			regCode = rec.appPrefs.getString("reg_lang_code", "");
		} catch (Exception e) {
			setRegistrationLanguageCode(rec, regCode);
		}
		// The cache is filled on both paths, so after a failed read every later call returns ""
		// without retrying.
		registrationLanguageCode = regCode;
		return regCode;
	}

	public static String getServer(ApplicationState rec) {
		String tmpServer = "";
		if (server != null) {
			return server;
		}
		try {
			// Reads the stored host, strips the protocol with Converter and deletes every slash,
			// so a stored "host/path/" comes back as "hostpath".
			tmpServer = Converter.INSTANCE.removeProtocol(rec.appPrefs.getString("server", "")).replaceAll("/", "");
		} catch (Exception e) {
			setServer(rec, tmpServer);
		}
		server = tmpServer;
		return tmpServer;
	}

	/**
	 * Whether the URL's host is the configured server's host, ignoring case.
	 */
	public static boolean isServerUrl(ApplicationState rec, String url) {
		String serverHost = Uri.parse("https://" + getServer(rec)).getHost();
		return serverHost != null && serverHost.equalsIgnoreCase(Uri.parse(url).getHost());
	}

	public static String getToken(ApplicationState rec) {
		if (token != null) {
			return token;
		}
		try {
			token = rec.appPrefs.getString("token", "");
			return token;
		} catch (Exception e) {
			setToken(token, rec);
			return token;
		}
	}

	public static String getTokenReauth(ApplicationState rec) {
		if (tokenReauth != null) {
			return tokenReauth;
		}
		try {
			tokenReauth = rec.appPrefs.getString("token_reauth", "");
			return tokenReauth;
		} catch (Exception e) {
			setTokenReauth(tokenReauth, rec);
			return tokenReauth;
		}
	}

	/**
	 * Not cached; 0 when no token has been saved through setToken.
	 */
	public static long getTokenTimestamp(ApplicationState rec) {
		return rec.appPrefs.getLong("token_timestamp", 0);
	}

	public static String getUniqueId(ApplicationState rec) {
		if (uniqueId != null) {
			return uniqueId;
		}
		try {
			uniqueId = rec.appPrefs.getString("unique_id", "");
			// When nothing is stored, rec.getUK() is called and the key is read again, so whatever
			// that call saves under unique_id is used. An empty result is still cached and is not
			// retried.
			if (uniqueId == null || uniqueId.equals("")) {
				rec.getUK();
				uniqueId = rec.appPrefs.getString("unique_id", "");
			}
			return uniqueId;
		} catch (Exception e) {
			setUniqueId(uniqueId, rec);
			return uniqueId;
		}
	}

	public static int getUserId(ApplicationState rec) {
		if (userId != null) {
			return userId;
		}
		try {
			userId = rec.appPrefs.getInt("user_id", 0);
			return userId;
		} catch (Exception e) {
			userId = 0;
			setUserId(rec, userId);
			return userId;
		}
	}

	public static String getUsername(ApplicationState rec) {
		String username = "";
		if (userName != null) {
			return userName;
		}
		try {
			username = rec.appPrefs.getString("user_name", "");
		} catch (Exception e) {
			setUsername(rec, username);
		}
		userName = username;
		return username;
	}

	public static boolean isCrashReportingDisabled(ApplicationState rec) {
		if (crashReportingDisabled != null) {
			return crashReportingDisabled;
		}
		try {
			crashReportingDisabled = rec.appPrefs.getBoolean("acra.disable", false);
			return crashReportingDisabled;
		} catch (Exception e) {
			crashReportingDisabled = false;
			setCrashReportingDisabled(rec, crashReportingDisabled);
			return crashReportingDisabled;
		}
	}

	/**
	 * Push defaults to enabled when the key is absent. After a read failure, true is stored and
	 * cached.
	 */
	public static boolean isPushEnabled(ApplicationState rec) {
		if (isPushEnabled != null) {
			return isPushEnabled;
		}
		try {
			isPushEnabled = rec.appPrefs.getBoolean("checkbox_enablepush", true);
			return isPushEnabled;
		} catch (Exception e) {
			setPushEnabled(true, rec);
			return isPushEnabled;
		}
	}

	public static void setCrashReportingDisabled(ApplicationState rec, boolean enabled) {
		try {
			// The key is written with the given flag unchanged: true means reporting is disabled.
			rec.appPrefs.edit().putBoolean("acra.disable", enabled).commit();
			crashReportingDisabled = enabled;
		}
		catch(Exception e) {
		}
	}

	public static void setCustId(ApplicationState rec, Integer custId) {
		try {
			rec.appPrefs.edit().putInt("cust_id", custId).commit();
			PrefsUtils.custId = custId;
		}
		catch(Exception e) {
		}
	}

	public static void setNonce(ApplicationState rec, String nonce) {
		try {
			rec.appPrefs.edit().putString("nonce", rec.obfuscator.obfuscate(nonce)).commit();
			// rec.resetUK() runs only after the nonce commit returns; the same step follows a
			// password change.
			rec.resetUK();
		}
		catch(Exception e) {
		}
	}

	public static void setPassword(ApplicationState rec, String password) {
		try {
			rec.appPrefs.edit().putString("password", rec.obfuscator.obfuscate(password)).commit();
			PrefsUtils.password = password;
			rec.resetUK();
		}
		catch(Exception e) {
		}
	}

	public static void setPasswordType(String passwordType, ApplicationState rec) {
		try {
			rec.appPrefs.edit().putString("password_type", passwordType).commit();
			PrefsUtils.passwordType = passwordType;
		}
		catch(Exception e) {
		}
	}

	public static void setPushEnabled(boolean isOn, ApplicationState rec) {
		try {
			rec.appPrefs.edit().putBoolean("checkbox_enablepush", isOn).commit();
			isPushEnabled = isOn;
		}
		catch(Exception e) {
		}
	}

	public static void setRegistrationLanguageCode(ApplicationState rec, String regCode) {
		try {
			rec.appPrefs.edit().putString("reg_lang_code", regCode).commit();
			registrationLanguageCode = regCode;
		}
		catch(Exception e) {
		}
	}

	public static void setRememberMeStatus(ApplicationState rec, boolean status) {
		try {
			rec.appPrefs.edit().putBoolean("remember_me", status).commit();
			rememberMe = status;
		}
		catch(Exception e) {
		}
	}

	public static void setServer(ApplicationState rec, String server) {
		try {
			// Normalised the same way getServer does, so the stored value and the cache always
			// hold the stripped form.
			server = Converter.INSTANCE.removeProtocol(server).replaceAll("/", "");
			rec.appPrefs.edit().putString("server", server).commit();
			PrefsUtils.server = server;
		}
		catch(Exception e) {
		}
	}

	public static void setToken(String token, ApplicationState rec) {
		try {
			rec.appPrefs.edit().putString("token", token).commit();
			// The recorded refresh time is one hour before now (60*60*1000 = 3,600,000 ms). For
			// example, saving at 10:00 stores 09:00.
			long tokenRefreshTimestamp = System.currentTimeMillis() - (60*60*1000);
			rec.appPrefs.edit().putLong("token_timestamp", tokenRefreshTimestamp).commit();
			// Listeners receive the new token and the same back-dated timestamp that was just
			// stored. The cache is updated last, only if the commits and the post all succeeded.
			EventBus.getDefault().post(new TokenRenewalEvent(token, tokenRefreshTimestamp));
			PrefsUtils.token = token;
		}
		catch(Exception e) {
		}
	}

	public static void setTokenReauth(String tokenReauth, ApplicationState rec) {
		try {
			rec.appPrefs.edit().putString("token_reauth", tokenReauth).commit();
			PrefsUtils.tokenReauth = tokenReauth;
		}
		catch(Exception e) {
		}
	}

	public static void setUniqueId(String uniqueId, ApplicationState rec) {
		try {
			rec.appPrefs.edit().putString("unique_id", uniqueId).commit();
			PrefsUtils.uniqueId = uniqueId;
		}
		catch(Exception e) {
		}
	}

	public static void setUserId(ApplicationState rec, Integer userId) {
		try {
			rec.appPrefs.edit().putInt("user_id", userId).commit();
			PrefsUtils.userId = userId;
		}
		catch(Exception e) {
		}
	}

	public static void setUsername(ApplicationState rec, String username) {
		try {
			rec.appPrefs.edit().putString("user_name", username).commit();
			PrefsUtils.userName = username;
		}
		catch(Exception e) {
		}
	}
}
