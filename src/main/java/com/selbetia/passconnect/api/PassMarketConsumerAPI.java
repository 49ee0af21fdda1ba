/*
 * Static Android client for a consumer pass-marketplace HTTP API. init must run first: it stores
 * the server, API key and secret, derives and persists a device UUID in SharedPreferences, reloads
 * any saved user token and initialises the HTTP client. Each request method wraps one call in an
 * AsyncTask, returned inside a PMConnection. Its doInBackground builds a URL from sServer, adds
 * headers, sends the request through iM3HttpClient and parses the body into a response object
 * stamped with the HTTP status. Its onPostExecute then hands parts of that object to the callback
 * on the UI thread when a callback is given. Most calls use getAuthHeaders, which signs the device
 * UUID and a timestamp with HMAC-SHA256. The login and verification calls send only the device
 * identifier, and the login calls store the returned token in the shared static state that later
 * signed calls read.
 */
package com.selbetia.passconnect.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.selbetia.passconnect.api.callbacks.ConsumerCheckinCallback;
import com.selbetia.passconnect.api.callbacks.ConsumerLoginCallback;
import com.selbetia.passconnect.api.callbacks.CreateGiftCallback;
import com.selbetia.passconnect.api.callbacks.CreatePassCallback;
import com.selbetia.passconnect.api.callbacks.DeleteMessageCallback;
import com.selbetia.passconnect.api.callbacks.FavoriteAccountCallback;
import com.selbetia.passconnect.api.callbacks.GetAccountCategoriesCallback;
import com.selbetia.passconnect.api.callbacks.GetConsumerCallback;
import com.selbetia.passconnect.api.callbacks.GetFavoriteAccountIdsCallback;
import com.selbetia.passconnect.api.callbacks.GetFavoriteAccountsCallback;
import com.selbetia.passconnect.api.callbacks.GetGiftPassTemplateCallback;
import com.selbetia.passconnect.api.callbacks.GetMenuCallback;
import com.selbetia.passconnect.api.callbacks.GetMessagesCallback;
import com.selbetia.passconnect.api.callbacks.GetPassTemplateDetailsCallback;
import com.selbetia.passconnect.api.callbacks.GetPassesCallback;
import com.selbetia.passconnect.api.callbacks.GetReferralInfoCallback;
import com.selbetia.passconnect.api.callbacks.GetReferralLinkCallback;
import com.selbetia.passconnect.api.callbacks.IsAliveCallback;
import com.selbetia.passconnect.api.callbacks.ReadMessageCallback;
import com.selbetia.passconnect.api.callbacks.SearchAccountCallback;
import com.selbetia.passconnect.api.callbacks.SearchPassTemplateByAccountIdCallback;
import com.selbetia.passconnect.api.callbacks.SearchPassTemplateCallback;
import com.selbetia.passconnect.api.callbacks.StatusCallback;
import com.selbetia.passconnect.api.callbacks.UpdateConsumerCallback;
import com.selbetia.passconnect.api.callbacks.ValidateUsernameCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumer;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginExternalRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerRegisterRequest;
import com.selbetia.passconnect.api.domainobjects.PMCreateGiftRequest;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.api.domainobjects.PMSetPasswordRequest;
import com.selbetia.toolkit.network.ContentType;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.selbetia.toolkit.utils.iM3Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds only static state and methods, so every caller in the process shares one server choice,
 * one device identity, one user session and one category cache.
 */
public final class PassMarketConsumerAPI {
	/**
	 * Name of the private SharedPreferences file that holds the device UUID and the user token
	 * with its expiry, under the three keys below.
	 */
	private static final String PREFS_FILE = "passmarket_consumer_api";
	private static final String PREF_DEVICE_UUID = "pref_device_uuid";
	private static final String PREF_AUTHORIZATION_TOKEN = "pref_authorization_token";
	private static final String PREF_AUTHORIZATION_TOKEN_EXPIRATION = "pref_authorization_token_expiration";

	/**
	 * JCA algorithm name, used both to build the SecretKeySpec and to look up the Mac, so the two
	 * always agree.
	 */
	private static final String HASH_ALGORITHM = "HmacSHA256";

	/**
	 * Base for every request URL, assigned by init or setServer; each task reads it inside
	 * doInBackground, so the value in effect when the task runs is the one used, not the value at
	 * call time.
	 */
	static Server sServer;

	/**
	 * Sent as plain text in the Authorization header of every signed request, ahead of the
	 * signature.
	 */
	private static String sApiKey;
	/**
	 * Used only as the HMAC key in getSha256Hash; it is never put in a header or body.
	 */
	private static String sApiSecretKey;

	/**
	 * Assigned in init; setAuthorizationToken writes through it, so logIn, logInExternal and
	 * logOut need init to have run first.
	 */
	private static SharedPreferences sSharedPreferences;

	/**
	 * Stable per-install identity, sent in the X-Pass-DeviceIdentifier header and included in the
	 * signed payload; null until init runs.
	 */
	static UUID sDeviceUuid;

	/**
	 * Current user session token, mirrored to preferences by setAuthorizationToken; it is only
	 * sent while isAuthenticated holds.
	 */
	private static String sAuthorizationToken;
	/**
	 * After an init with no saved expiry, this is a Date at epoch zero, which keeps
	 * isAuthenticated false even if a token string was stored.
	 */
	private static Date sAuthorizationTokenExpiration;

	// Cache for account categories responses
	static Map<String, GetAccountCategoriesResponse> sGetAccountCategoryResponseCache = new HashMap<>();
	/**
	 * Time in milliseconds at which each agency's categories were cached; keys match the map
	 * above, and both maps are written together, only after an OK response.
	 */
	static Map<String, Long> sGetAccountCategoryResponseCacheTimestamps = new HashMap<>();

	//
	// Setup and Helpers
	//

	public static void init(Context context, Server server, String apiKey, String apiSecretKey) {
		// The three values are stored as given with no checks; a null server makes every request
		// method fail when it builds its URL.
		sServer = server;
		sApiKey = apiKey;
		sApiSecretKey = apiSecretKey;

		// Get or create the device uuid
		sSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Once a UUID is stored it is reused on every later init, so the identifier is derived
		// only on the first run and stays the same afterward.
		if (sSharedPreferences.contains(PREF_DEVICE_UUID)) {
			sDeviceUuid = UUID.fromString(sSharedPreferences.getString(PREF_DEVICE_UUID, null));
		} else {
			try {
				// First choice is the telephony device ID, turned into a name-based UUID; the same
				// ID always yields the same UUID, so a reinstall on the same hardware keeps the
				// identity.
				String deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
				if (deviceId != null) {
					sDeviceUuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
				} else {
					// Fallback when the telephony ID is null: the secure Android ID, hashed the
					// same way.
					String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					// When the Android ID equals this fixed value, a random UUID is used instead;
					// it is saved right after, so it still stays constant for this install.
					if (!"9774d56d682e549c".equals(androidId)) {
						sDeviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
					} else {
						sDeviceUuid = UUID.randomUUID();
					}
				}
			} catch (UnsupportedEncodingException e) {
				iM3Logger.log(e);
			}
			// commit writes synchronously, so the UUID is on disk before init returns and before
			// any request can use it.
			sSharedPreferences.edit()
					.putString(PREF_DEVICE_UUID, sDeviceUuid.toString())
					.commit();
		}

		// Authorization token (if already logged in)
		sAuthorizationToken = sSharedPreferences.getString(PREF_AUTHORIZATION_TOKEN, null);
		// Missing expiry reads as 0, so a stored token without an expiry is treated as expired.
		sAuthorizationTokenExpiration = new Date(sSharedPreferences.getLong(PREF_AUTHORIZATION_TOKEN_EXPIRATION, 0));

		// Selects the APACHE adapter for iM3HttpClient before any request method can run.
		iM3HttpClient.init(iM3HttpClient.Adapter.APACHE);
	}

	/**
	 * Only changes the base URL for tasks that run afterward; the saved token and the category
	 * cache are kept even though they came from the previous server.
	 */
	public static void setServer(Server server) {
		sServer = server;
	}

	public static Server getServer() {
		return sServer;
	}

	/**
	 * All three checks must pass; a token whose expiry has passed counts as logged out though it
	 * stays stored, e.g. expiry 10:00 and now 10:01 gives false.
	 */
	public static boolean isAuthenticated() {
		return sAuthorizationToken != null && sAuthorizationTokenExpiration != null && sAuthorizationTokenExpiration.after(new Date());
	}

	//
	// System
	//

	public static PMConnection isAlive(final IsAliveCallback callback) {
		// Connectivity probe: signed with the app credentials only, so it works whether or not a
		// user is logged in.
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {
			@Override
			protected HttpStatusCode doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/alive";
				// false leaves out the user token even when a session is active.
				HashMap<String, String> headers = getAuthHeaders(false);
				iM3HttpResponse response = iM3HttpClient.get(url, headers);
				// Maps the numeric status to the HttpStatusCode enum; the callback gets true only
				// for exactly OK.
				return HttpStatusCode.getByStatusCode(response.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					callback.onCompleted(statusCode == HttpStatusCode.OK, statusCode);
				}
			}
		}.execute());
	}

	//
	// Auth
	//

	public static PMConnection logIn(final PMConsumerLoginRequest loginRequest, final ConsumerLoginCallback callback) {
		// Posts the login request and, on the background thread, installs the returned session
		// before the callback fires, so isAuthenticated already reflects the result inside
		// onCompleted.
		return new PMConnection(new AsyncTask<Void, Void, ConsumerLoginResponse>() {
			@Override
			protected ConsumerLoginResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/login/consumer";
				HashMap<String, String> headers = new HashMap<String, String>();
				// Only the device identifier is sent; login requests carry no Authorization
				// signature or timestamp.
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.post(url, loginRequest.toJson(), ContentType.JSON, headers);
				ConsumerLoginResponse responseObj = ConsumerLoginResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				// Whatever token and expiry the body holds replace the stored session and are
				// persisted, whatever the HTTP status.
				setAuthorizationToken(responseObj.getAuthorizationToken(), responseObj.getAuthorizationTokenExpirationDateTime());
				return responseObj;
			}

			@Override
			protected void onPostExecute(ConsumerLoginResponse responseObj) {
				if (callback != null) {
					// The callback gets the consumer and the status parsed from the body, not the
					// raw HTTP code.
					callback.onCompleted(responseObj.getConsumer(), responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Same flow as logIn but against the external-login endpoint with its own request type; it
	 * also replaces the stored session.
	 */
	public static PMConnection logInExternal(final PMConsumerLoginExternalRequest loginExternalRequest, final ConsumerLoginCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, ConsumerLoginResponse>() {
			@Override
			protected ConsumerLoginResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/login/consumerexternal";
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.post(url, loginExternalRequest.toJson(), ContentType.JSON, headers);
				ConsumerLoginResponse responseObj = ConsumerLoginResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				setAuthorizationToken(responseObj.getAuthorizationToken(), responseObj.getAuthorizationTokenExpirationDateTime());
				return responseObj;
			}

			@Override
			protected void onPostExecute(ConsumerLoginResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getConsumer(), responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Unsigned registration call; success means an HTTP status of exactly OK.
	 */
	public static PMConnection register(final PMConsumerRegisterRequest registerRequest, final boolean inAppVerification, final StatusCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, StatusResponse>() {
			@Override
			protected StatusResponse doInBackground(Void... params) {
				// The boolean is appended as the literal text true or false in the query string.
				String url = sServer.getApiUrl() + "/login/consumer/register?inAppVerification=" + inAppVerification;
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.post(url, registerRequest.toJson(), ContentType.JSON, headers);
				StatusResponse responseObj = StatusResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(StatusResponse responseObj) {
				if (callback != null) {
					// Any status other than OK, including other 2xx codes, is reported as failure
					// alongside the body's status.
					callback.onCompleted(responseObj.getStatusCode() == HttpStatusCode.OK, responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Unsigned check of a username before registration or login.
	 */
	public static PMConnection validateUsername(final String username, final ValidateUsernameCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, ValidateUsernameResponse>() {
			@Override
			protected ValidateUsernameResponse doInBackground(Void... params) {
				// Uri.encode escapes the username so characters like "/" or spaces cannot change
				// the path, e.g. "a b" becomes "a%20b".
				String url = sServer.getApiUrl() + "/login/consumer/validateusername/" + Uri.encode(username);
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, headers);
				ValidateUsernameResponse responseObj = ValidateUsernameResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(ValidateUsernameResponse responseObj) {
				if (callback != null) {
					// The callback gets success, the valid and verified flags from the body, and
					// the HTTP status.
					callback.onCompleted(responseObj.getStatusCode() == HttpStatusCode.OK, responseObj.getValid(), responseObj.getVerified(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Asks for a new verification message; the username is escaped into the path and the POST body
	 * is empty.
	 */
	public static PMConnection resendVerification(final String username, final boolean inAppVerification, final StatusCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, StatusResponse>() {
			@Override
			protected StatusResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/login/consumer/verifyresend/" + Uri.encode(username) + "?inAppVerification=" + inAppVerification;
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.post(url, "", ContentType.JSON, headers);
				StatusResponse responseObj = StatusResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(StatusResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getStatusCode() == HttpStatusCode.OK, responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Completes verification for the escaped username, posting the set-password request as JSON.
	 */
	public static PMConnection verify(final String username, final PMSetPasswordRequest requestObj, final StatusCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, StatusResponse>() {
			@Override
			protected StatusResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/login/consumer/verify/" + Uri.encode(username);
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.post(url, requestObj.toJson(), ContentType.JSON, headers);
				StatusResponse responseObj = StatusResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(StatusResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getStatusCode() == HttpStatusCode.OK, responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Starts a password reset with an empty POST body; the inAppVerification flag is sent in the
	 * query string as in register.
	 */
	public static PMConnection forgotPassword(final String username, final boolean inAppVerification, final StatusCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, StatusResponse>() {
			@Override
			protected StatusResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/login/consumer/forgotpassword/" + Uri.encode(username) + "?inAppVerification=" + inAppVerification;
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.post(url, "", ContentType.JSON, headers);
				StatusResponse responseObj = StatusResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(StatusResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getStatusCode() == HttpStatusCode.OK, responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Finishes a password reset by posting the new-password request for the escaped username.
	 */
	public static PMConnection resetPassword(final String username, final PMSetPasswordRequest requestObj, final StatusCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, StatusResponse>() {
			@Override
			protected StatusResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/login/consumer/resetpassword/" + Uri.encode(username);
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
				iM3HttpResponse response = iM3HttpClient.post(url, requestObj.toJson(), ContentType.JSON, headers);
				StatusResponse responseObj = StatusResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(StatusResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getStatusCode() == HttpStatusCode.OK, responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Clears the session both in memory and in preferences; the expiry is persisted as 0.
	 */
	public static void logOut() {
		setAuthorizationToken(null, null);
	}

	/**
	 * Returns null once the token has expired, even though it is still stored.
	 */
	public static String getAuthorizationToken() {
		return isAuthenticated() ? sAuthorizationToken : null;
	}

	/**
	 * Same rule as the token getter: null unless the session is currently valid.
	 */
	public static Date getAuthorizationTokenExpiration() {
		return isAuthenticated() ? sAuthorizationTokenExpiration : null;
	}

	/**
	 * Called from the login tasks on a background thread and from logOut on the caller's thread; a
	 * null expiry is saved as 0, which reloads as expired.
	 */
	public static void setAuthorizationToken(String authorizationToken, Date authorizationTokenExpiration) {
		sAuthorizationToken = authorizationToken;
		sAuthorizationTokenExpiration = authorizationTokenExpiration;

		// Token and expiry go in one editor and one commit, so the saved pair always matches.
		sSharedPreferences.edit()
				.putString(PREF_AUTHORIZATION_TOKEN, authorizationToken)
				.putLong(PREF_AUTHORIZATION_TOKEN_EXPIRATION, authorizationTokenExpiration == null ? 0 : authorizationTokenExpiration.getTime())
				.commit();
	}

	/**
	 * The UUID chosen in init; null if init has not run.
	 */
	public static UUID getDeviceId() {
		return sDeviceUuid;
	}

	//
	// Passes
	//

	public static PMConnection getPasses(final String agencyId, final GetPassesCallback callback) {
		// Lists the user's passes, optionally filtered by agency.
		return new PMConnection(new AsyncTask<Void, Void, GetPassesResponse>() {
			@Override
			protected GetPassesResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/passes";

				// The agencyId query parameter is added only when the value is neither null nor
				// empty.
				if (!TextUtils.isEmpty(agencyId)) {
					url += "?agencyId=" + agencyId;
				}

				// getAuthHeaders(true) adds the user token only while the session is valid, so
				// after expiry the request is still signed but carries no user token.
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
				GetPassesResponse responseObj = GetPassesResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetPassesResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getPasses(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Creates a pass from a template by a POST with a null body; the callback gets the created
	 * pass.
	 */
	public static PMConnection createPass(final String passTemplateId, final CreatePassCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, CreatePassResponse>() {
			@Override
			protected CreatePassResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/pass/" + passTemplateId;
				iM3HttpResponse response = iM3HttpClient.post(url, null, ContentType.JSON, getAuthHeaders(true));
				CreatePassResponse responseObj = CreatePassResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(CreatePassResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getPass(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	//
	// Search and Pass Templates
	//

	public static PMConnection searchForPassTemplates(final PMSearchRequest requestObj, final SearchPassTemplateCallback callback) {
		// Keyword and/or geographic template search; the request shape comes from buildSearchPath.
		return new PMConnection(new AsyncTask<Void, Void, PMSearchPassTemplateResponse>() {
			@Override
			protected PMSearchPassTemplateResponse doInBackground(Void... params) {
				PMSearchPassTemplateResponse responseObj = null;

				String url = buildSearchPath(requestObj);
				// null means the request had no usable keyword, point or region; no network call
				// is made and the callback gets an empty response marked BAD_REQUEST.
				if (url == null) {
					responseObj = new PMSearchPassTemplateResponse();
					responseObj.setHttpStatusCode(iM3HttpResponse.iM3HttpStatus.BAD_REQUEST);
				} else {
					// "/search/t" selects template search; the same path built by buildSearchPath
					// is reused for accounts under "/search/a".
					url = sServer.getApiUrl() + "/search/t" + url;
					iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
					responseObj = PMSearchPassTemplateResponse.fromJson(response.getBody());
					responseObj.setHttpStatusCode(response.getStatusCode());
				}

				return responseObj;
			}

			@Override
			protected void onPostExecute(PMSearchPassTemplateResponse responseObj) {
				if (callback != null) {
					// The whole response object goes to the callback, not just its results.
					callback.onCompleted(responseObj, responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Account search with the same path and filter rules as template search.
	 */
	public static PMConnection searchForAccounts(final PMSearchRequest requestObj, final SearchAccountCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, PMSearchAccountResponse>() {
			@Override
			protected PMSearchAccountResponse doInBackground(Void... params) {
				PMSearchAccountResponse responseObj = null;

				String url = buildSearchPath(requestObj);
				if (url == null) {
					responseObj = new PMSearchAccountResponse();
					responseObj.setHttpStatusCode(iM3HttpResponse.iM3HttpStatus.BAD_REQUEST);
				} else {
					// Same path suffix as template search, under the account prefix.
					url = sServer.getApiUrl() + "/search/a" + url;
					iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
					responseObj = PMSearchAccountResponse.fromJson(response.getBody());
					responseObj.setHttpStatusCode(response.getStatusCode());
				}

				return responseObj;
			}

			@Override
			protected void onPostExecute(PMSearchAccountResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj, responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Builds the path and query after "/search/t" or "/search/a" from a search request, or returns
	 * null when no branch applies; the first complete match wins, in this order: keyword with
	 * point, point, keyword with region, region, keyword.
	 */
	static String buildSearchPath(PMSearchRequest requestObj) {

		//
		// Query
		//

		String url = null;

		// Stays null when there is no keyword; a keyword that cleans down to empty is treated the
		// same by the isEmpty checks below.
		String query = null;
		if (requestObj.getKeyword() != null) {
			try {
				// Trims, drops every character except ASCII letters, digits, hyphen and
				// whitespace, then URL-encodes and turns "+" into "%20", e.g. " Joe's Café "
				// becomes "Joes%20Caf".
				query = URLEncoder.encode(requestObj.getKeyword().trim().replaceAll("[^a-zA-Z0-9\\-\\s]", ""), "UTF-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				// Falls back to the raw keyword, without cleaning or encoding.
				query = requestObj.getKeyword();
			}
		}

		// Query + Location
		if (!TextUtils.isEmpty(query) && requestObj.getLatitude() != null && requestObj.getLongitude() != null) {
			// Locale.US keeps "." as the decimal mark whatever the device locale, and %f prints
			// six decimals, e.g. "coffee", 40.5, -3.7 gives "/pc/coffee/40.500000/-3.700000".
			url = String.format(Locale.US, "/pc/%s/%f/%f", query, requestObj.getLatitude(), requestObj.getLongitude());
		}
		// Location
		else if (requestObj.getLatitude() != null && requestObj.getLongitude() != null) {
			// Reached only when the query is empty, since a keyword with a point matched above,
			// e.g. "/c/40.500000/-3.700000".
			url = String.format(Locale.US, "/c/%f/%f", requestObj.getLatitude(), requestObj.getLongitude());
		}
		// Query + Region
		else if (!TextUtils.isEmpty(query) && requestObj.getTopLeftLatitude() != null && requestObj.getTopLeftLongitude() != null && requestObj.getBottomRightLatitude() != null && requestObj.getBottomRightLongitude() != null) {
			// All four corners are needed; a partly filled region is ignored, and a full point
			// always wins over a region.
			url = String.format(Locale.US, "/pr/%s/%f/%f/%f/%f", query, requestObj.getTopLeftLatitude(), requestObj.getTopLeftLongitude(), requestObj.getBottomRightLatitude(), requestObj.getBottomRightLongitude());
		}
		// Region
		else if (requestObj.getTopLeftLatitude() != null && requestObj.getTopLeftLongitude() != null && requestObj.getBottomRightLatitude() != null && requestObj.getBottomRightLongitude() != null) {
			// Region without a keyword, corners in the order top-left latitude, top-left
			// longitude, bottom-right latitude, bottom-right longitude.
			url = String.format(Locale.US, "/r/%f/%f/%f/%f", requestObj.getTopLeftLatitude(), requestObj.getTopLeftLongitude(), requestObj.getBottomRightLatitude(), requestObj.getBottomRightLongitude());
		}
		// Query
		else if (!TextUtils.isEmpty(query)) {
			// Keyword-only search; if this branch also fails, url stays null, so filters and
			// paging alone never make a valid search.
			url = String.format(Locale.US, "/p/%s", query);
		}

		//
		// Parameters
		//

		if (url != null) {
			// Filters are joined with "&" in a fixed order, e.g. agencyId 7, ordering on and page
			// 2 give "?agencyId=7&orderingEnabled=1&page=2".
			StringBuilder parameters = new StringBuilder();

			if (requestObj.getAgencyId() != null) {
				parameters.append("agencyId=" + requestObj.getAgencyId());
			}

			// Boolean filters are only sent when true, as 1; false is omitted rather than sent as
			// 0.
			if (requestObj.isOrderingEnabled()) {
				if (parameters.length() > 0) parameters.append("&");
				parameters.append("orderingEnabled=1");
			}

			if (requestObj.hasLoyaltyTemplate()) {
				if (parameters.length() > 0) parameters.append("&");
				parameters.append("hasLoyaltyTemplate=1");
			}

			if (requestObj.hasCouponTemplate()) {
				if (parameters.length() > 0) parameters.append("&");
				parameters.append("hasCouponTemplate=1");
			}

			if (requestObj.hasGiftTemplate()) {
				if (parameters.length() > 0) parameters.append("&");
				parameters.append("hasGiftTemplate=1");
			}

			// Page and page size are sent only when set, as their decimal text.
			if (requestObj.getPage() != null) {
				if (parameters.length() > 0) parameters.append("&");
				parameters.append("page=" + requestObj.getPage());
			}

			if (requestObj.getPageSize() != null) {
				if (parameters.length() > 0) parameters.append("&");
				parameters.append("pageSize=" + requestObj.getPageSize());
			}

			// "?" is added only when at least one parameter was written, so a bare path has no
			// trailing "?".
			if (parameters.length() > 0) {
				url += "?" + parameters;
			}
		}

		return url;
	}

	/**
	 * Overload that lists the templates of one account rather than running a search; its callback
	 * type differs from the other overload.
	 */
	public static PMConnection searchForPassTemplates(final String accountId, final SearchPassTemplateByAccountIdCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, PMSearchPassTemplateResponse>() {
			@Override
			protected PMSearchPassTemplateResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/search/t/account/" + accountId;
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));

				// The body is parsed as a bare result array; a null parse is replaced by an empty
				// response so onPostExecute can still read the status.
				PMSearchPassTemplateResponse responseObj = PMSearchPassTemplateResponse.fromResultArrayJson(response.getBody());
				if (responseObj == null) responseObj = new PMSearchPassTemplateResponse();
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(PMSearchPassTemplateResponse responseObj) {
				if (callback != null) {
					// Only the results list and the HTTP status reach the callback.
					callback.onCompleted(responseObj.getResults(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Fetches one template's details; the empty-response fallback below guards onPostExecute
	 * against a body that did not parse.
	 */
	public static PMConnection getPassTemplateDetails(final String passTemplateId, final GetPassTemplateDetailsCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, GetPassTemplateDetailsResponse>() {
			@Override
			protected GetPassTemplateDetailsResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/search/t/template/" + passTemplateId + "/details";
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));

				GetPassTemplateDetailsResponse responseObj = GetPassTemplateDetailsResponse.fromJson(response.getBody());
				if (responseObj == null) responseObj = new GetPassTemplateDetailsResponse();
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetPassTemplateDetailsResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getPassTemplate(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * GET on "/consumer/gift/" with an account ID; createGiftCard POSTs to the same prefix but
	 * with a template ID.
	 */
	public static PMConnection getGiftPassTemplate(final String accountId, final GetGiftPassTemplateCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, PMGiftPassTemplateResponse>() {
			@Override
			protected PMGiftPassTemplateResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/gift/" + accountId;
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));

				PMGiftPassTemplateResponse responseObj = PMGiftPassTemplateResponse.fromJson(response.getBody());
				if (responseObj == null) responseObj = new PMGiftPassTemplateResponse();
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(PMGiftPassTemplateResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj, responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Posts the gift request for a template; the callback gets the created pass, or whatever an
	 * empty response holds when parsing failed.
	 */
	public static PMConnection createGiftCard(final String passTemplateId, final PMCreateGiftRequest requestObj, final CreateGiftCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, CreateGiftResponse>() {
			@Override
			protected CreateGiftResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/gift/" + passTemplateId;
				iM3HttpResponse response = iM3HttpClient.post(url, requestObj.toJson(), ContentType.JSON, getAuthHeaders(true));

				CreateGiftResponse responseObj = CreateGiftResponse.fromJson(response.getBody());
				if (responseObj == null) responseObj = new CreateGiftResponse();
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(CreateGiftResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getPass(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	//
	// Referrals
	//

	public static PMConnection getReferralInfo(final String passId, final GetReferralInfoCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, GetReferralInfoResponse>() {
			@Override
			protected GetReferralInfoResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/referralinfo/" + passId;
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));

				GetReferralInfoResponse responseObj = GetReferralInfoResponse.fromJson(response.getBody());
				if (responseObj == null) responseObj = new GetReferralInfoResponse();
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetReferralInfoResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getReferralInfo(), responseObj.getStatus());
				}
			}
		}.execute());
	}

	/**
	 * Fetches a shareable referral URL for a pass.
	 */
	public static PMConnection getReferralLink(final String passId, final GetReferralLinkCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, GetReferralLinkResponse>() {
			@Override
			protected GetReferralLinkResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/referrallink/" + passId;
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
				GetReferralLinkResponse responseObj = GetReferralLinkResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetReferralLinkResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getUrl(), responseObj.getStatus());
				}
			}
		}.execute());
	}

	//
	// Account Categories
	//

	public static PMConnection getAccountCategories(final String agencyId, final GetAccountCategoriesCallback callback) {
		// Returns categories for an agency, served from the static cache when a fresh, non-empty
		// entry exists.
		return new PMConnection(new AsyncTask<Void, Void, GetAccountCategoriesResponse>() {
			@Override
			protected GetAccountCategoriesResponse doInBackground(Void... params) {
				// Taken once, so the freshness check and a new cache entry use the same instant.
				Long currentTimestamp = new Date().getTime();

				// Cached responses stay valid for one hour
				GetAccountCategoriesResponse responseObj = sGetAccountCategoryResponseCache.get(agencyId);
				// Needs an entry, a non-empty category array and an age under 3600000 ms, e.g.
				// stored at 1,000,000: at 4,599,999 it is served, at 4,600,000 it is refetched.
				if (responseObj != null && responseObj.getAccountCategories().length > 0 && (sGetAccountCategoryResponseCacheTimestamps.get(agencyId).longValue() + 3600000L) > currentTimestamp) {
					// A cache hit makes no request and does not refresh the stored time, so an
					// entry expires an hour after it was fetched however often it is read.
					return sGetAccountCategoryResponseCache.get(agencyId);
				} else {
					String url = sServer.getApiUrl() + "/search/categories";
					// A null or empty agencyId uses the base path; null and "" are still separate
					// cache keys.
					if (!TextUtils.isEmpty(agencyId)) {
						url += "/" + agencyId;
					}

					iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
					responseObj = GetAccountCategoriesResponse.fromResultArrayJson(response.getBody());
					if (responseObj == null) responseObj = new GetAccountCategoriesResponse();
					responseObj.setHttpStatusCode(response.getStatusCode());

					// Only OK responses are stored, so a failed fetch leaves any older entry in
					// place.
					if(responseObj.getStatusCode() == HttpStatusCode.OK) {
						sGetAccountCategoryResponseCache.put(agencyId, responseObj);
						sGetAccountCategoryResponseCacheTimestamps.put(agencyId, currentTimestamp);
					}

					return responseObj;
				}
			}

			@Override
			protected void onPostExecute(GetAccountCategoriesResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getAccountCategories(), responseObj.getStatus());
				}
			}
		}.execute());
	}

	//
	// Menus
	//

	public static PMConnection getMenu(final String accountId, final GetMenuCallback callback) {
		// Loads an account's menus; the callback also gets whether attribution is needed and the
		// attribution image URL.
		return new PMConnection(new AsyncTask<Void, Void, GetMenuResponse>() {
			@Override
			protected GetMenuResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/menu/" + accountId;

				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
				GetMenuResponse responseObj = GetMenuResponse.fromJson(response.getBody());
				if (responseObj == null) responseObj = new GetMenuResponse();
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetMenuResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.requiresAttribution(), responseObj.getAttributionImageUrl(), responseObj.getMenus(), responseObj.getStatus());
				}
			}
		}.execute());
	}

	//
	// Messages
	//

	public static PMConnection getMessages(final String agencyId, final GetMessagesCallback callback) {
		// Lists the user's messages, optionally filtered by a non-empty agencyId.
		return new PMConnection(new AsyncTask<Void, Void, GetMessagesResponse>() {
			@Override
			protected GetMessagesResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/messages";

				if (!TextUtils.isEmpty(agencyId)) {
					url += "?agencyId=" + agencyId;
				}

				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
				GetMessagesResponse responseObj = GetMessagesResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetMessagesResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getMessages(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Marks a message read with a PUT and an empty body; only exactly OK counts as success.
	 */
	public static PMConnection readMessage(final int messageId, final ReadMessageCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {
			@Override
			protected HttpStatusCode doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/messages/" + messageId + "/read";
				iM3HttpResponse response = iM3HttpClient.put(url, "", ContentType.JSON, getAuthHeaders(true));
				return HttpStatusCode.getByStatusCode(response.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					callback.onCompleted(statusCode == HttpStatusCode.OK, statusCode);
				}
			}
		}.execute());
	}

	/**
	 * Deletes a message by its numeric ID; success is exactly OK.
	 */
	public static PMConnection deleteMessage(final int messageId, final DeleteMessageCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {
			@Override
			protected HttpStatusCode doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/messages/" + messageId;
				iM3HttpResponse response = iM3HttpClient.delete(url, ContentType.JSON, getAuthHeaders(true));
				return HttpStatusCode.getByStatusCode(response.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					callback.onCompleted(statusCode == HttpStatusCode.OK, statusCode);
				}
			}
		}.execute());
	}

	//
	// Favorite Accounts
	//

	public static PMConnection getFavoriteAccountIds(final String agencyId, final GetFavoriteAccountIdsCallback callback) {
		// Returns only the IDs of favorited accounts; getFavoriteAccounts hits the "/details" path
		// for full account objects.
		return new PMConnection(new AsyncTask<Void, Void, GetFavoriteAccountIdsResponse>() {
			@Override
			protected GetFavoriteAccountIdsResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/accounts";
				if (!TextUtils.isEmpty(agencyId)) {
					url += "?agencyId=" + agencyId;
				}
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
				GetFavoriteAccountIdsResponse responseObj = GetFavoriteAccountIdsResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetFavoriteAccountIdsResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getAccountIds(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Same filter as the ID list, but the callback gets full account objects.
	 */
	public static PMConnection getFavoriteAccounts(final String agencyId, final GetFavoriteAccountsCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, GetFavoriteAccountsResponse>() {
			@Override
			protected GetFavoriteAccountsResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/accounts/details";
				if (!TextUtils.isEmpty(agencyId)) {
					url += "?agencyId=" + agencyId;
				}
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
				GetFavoriteAccountsResponse responseObj = GetFavoriteAccountsResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetFavoriteAccountsResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getAccounts(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Adds a favorite by posting the account ID as a JSON string.
	 */
	public static PMConnection favoriteAccount(final String accountId, final FavoriteAccountCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {
			@Override
			protected HttpStatusCode doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/accounts";
				// Wraps the ID in double quotes to form a JSON string literal, e.g. 42 becomes
				// "42"; String.valueOf turns a null ID into "null" before quoting.
				String body = "\"" +  String.valueOf(accountId) + "\"";
				iM3HttpResponse response = iM3HttpClient.post(url, body, ContentType.JSON, getAuthHeaders(true));
				return HttpStatusCode.getByStatusCode(response.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					// Both OK and CREATED count as success here, unlike unfavoriteAccount, which
					// accepts only OK.
					callback.onCompleted(statusCode == HttpStatusCode.OK || statusCode == HttpStatusCode.CREATED, statusCode);
				}
			}
		}.execute());
	}

	/**
	 * Removes a favorite with a DELETE on the account's path.
	 */
	public static PMConnection unfavoriteAccount(final String accountId, final FavoriteAccountCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {
			@Override
			protected HttpStatusCode doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/accounts/" + accountId;
				iM3HttpResponse response = iM3HttpClient.delete(url, ContentType.JSON, getAuthHeaders(true));
				return HttpStatusCode.getByStatusCode(response.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					callback.onCompleted(statusCode == HttpStatusCode.OK, statusCode);
				}
			}
		}.execute());
	}

	//
	// Consumer
	//

	public static PMConnection getConsumer(final GetConsumerCallback callback) {
		// Fetches the logged-in user's profile with the user token attached when the session is
		// valid.
		return new PMConnection(new AsyncTask<Void, Void, GetConsumerResponse>() {
			@Override
			protected GetConsumerResponse doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/profile";
				iM3HttpResponse response = iM3HttpClient.get(url, ContentType.JSON, getAuthHeaders(true));
				GetConsumerResponse responseObj = GetConsumerResponse.fromJson(response.getBody());
				responseObj.setHttpStatusCode(response.getStatusCode());
				return responseObj;
			}

			@Override
			protected void onPostExecute(GetConsumerResponse responseObj) {
				if (callback != null) {
					callback.onCompleted(responseObj.getConsumer(), responseObj.getStatusCode());
				}
			}
		}.execute());
	}

	/**
	 * Replaces the profile with a PUT of the consumer's JSON; only exactly OK counts as success.
	 */
	public static PMConnection updateConsumer(final PMConsumer consumer, final UpdateConsumerCallback callback) {
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {
			@Override
			protected HttpStatusCode doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/profile";
				iM3HttpResponse response = iM3HttpClient.put(url, consumer.toJson(), ContentType.JSON, getAuthHeaders(true));
				return HttpStatusCode.getByStatusCode(response.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					callback.onCompleted(statusCode == HttpStatusCode.OK, statusCode);
				}
			}
		}.execute());
	}

	//
	// Check-in
	//

	public static PMConnection checkIn(final String accountId, final ConsumerCheckinCallback callback) {
		// Records a check-in at an account.
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {
			@Override
			protected HttpStatusCode doInBackground(Void... params) {
				String url = sServer.getApiUrl() + "/consumer/checkin/" + accountId;
				// Uses the post overload without a content type, with an empty body.
				iM3HttpResponse response = iM3HttpClient.post(url, "", getAuthHeaders(true));
				return HttpStatusCode.getByStatusCode(response.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					// Only CREATED counts as success; a plain OK is reported as failure.
					callback.onCompleted(statusCode == HttpStatusCode.CREATED, statusCode);
				}
			}
		}.execute());
	}

	//
	// Crypto Helpers
	//

	static HashMap<String, String> getAuthHeaders(boolean includeUserToken) {
		// Millisecond time as decimal text; the same string is both signed and sent in
		// X-Pass-Timestamp, so the two always match.
		String timestamp = Long.toString(System.currentTimeMillis());
		// null if signing failed, which makes the header read "Pass <key>:null".
		String payloadHash = getPayloadHash(timestamp);

		HashMap<String, String> headers = new HashMap<String, String>();
		// Format is "Pass <apiKey>:<hex HMAC>"; the secret itself never leaves the device.
		headers.put("Authorization", "Pass " + sApiKey + ":" + payloadHash);
		headers.put("X-Pass-DeviceIdentifier", sDeviceUuid.toString());
		headers.put("X-Pass-Timestamp", timestamp);

		// The user token is added only when asked for and the session has not expired.
		if (includeUserToken && isAuthenticated()) {
			headers.put("X-Pass-UserAuthorizationToken", sAuthorizationToken);
		}

		// Device identifier and timestamp are logged in full at debug level.
		for (String key : headers.keySet()) {
			// Credentials are masked so they never reach the log
			boolean sensitive = "Authorization".equals(key) || "X-Pass-UserAuthorizationToken".equals(key);
			iM3Logger.debug(key + " = " + (sensitive ? "***" : headers.get(key)));
		}

		return headers;
	}

	/**
	 * Signs "deviceIdentifier=<uuid>&timestamp=<millis>" with the API secret. The field order and
	 * the "&" must stay as they are for the hash to match. Returns null if signing throws.
	 */
	private static String getPayloadHash(String timestamp) {
		// The UUID is appended in its standard string form, the same text sent in the device
		// header.
		StringBuffer payload = new StringBuffer();
		payload.append("deviceIdentifier=").append(sDeviceUuid).append("&");
		payload.append("timestamp=").append(timestamp);
		// The logged payload holds only the UUID and timestamp, not the secret or the resulting
		// signature.
		iM3Logger.debug(payload.toString());

		// Stays null when getSha256Hash throws, and that null is what getAuthHeaders puts into the
		// header.
		String payloadHash = null;
		try {
			payloadHash = getSha256Hash(sApiSecretKey, payload.toString());
		} catch (SignatureException e) {
			iM3Logger.log(e);
		}

		return payloadHash;
	}

	/**
	 * HMAC-SHA256 of data keyed by key, returned as lowercase hex; crypto failures surface as
	 * SignatureException, which getPayloadHash catches.
	 */
	private static String getSha256Hash(String key, String data) throws SignatureException {
		try {
			// Create a new secret key
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);

			// Build an hmac object with that key, pass it the data to compute
			Mac mac = Mac.getInstance(signingKey.getAlgorithm());
			// init must run before doFinal; it binds the key to this Mac instance.
			mac.init(signingKey);
			// Key and data are turned into bytes with the platform default charset, so both ends
			// must agree on it for non-ASCII text.
			byte[] digest = mac.doFinal(data.getBytes());

			// Convert the byte array into a hex string
			return toHexString(digest);

		} catch (NoSuchAlgorithmException e) {
			iM3Logger.log(e);
			// Turns the checked lookup failure into the single exception type this method
			// declares.
			throw new SignatureException("Error building signature, no " + HASH_ALGORITHM + " algorithm in device");
		} catch (InvalidKeyException e) {
			iM3Logger.log(e);
			// Same conversion for a key the Mac rejects.
			throw new SignatureException("Error building signature, invalid key: " + HASH_ALGORITHM);
		}
	}

	/**
	 * Two lowercase hex digits per byte, so a 32-byte HMAC-SHA256 digest gives 64 characters; a
	 * byte of -1 gives "ff" and 10 gives "0a".
	 */
	private static String toHexString(byte[] bytes) {
		// Sized for exactly two characters per byte, so the builder never grows.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(sb);
		for (byte b : bytes) {
			formatter.format("%02x", b);
		}
		// Closing the Formatter does not clear the builder, so its text is still read afterward.
		formatter.close();
		return sb.toString();
	}

	//
	// Types
	//

	public enum Server {
		/**
		 * Each constant holds an API base URL and a site base URL; request paths are appended
		 * directly to the API base.
		 */
		PRODUCTION  ("https://api.service.example/api", "https://www.service.example"),
		STAGE       ("https://stageapi.service.example/api", "https://stage.service.example"),
        DEVELOPMENT ("http://10.48.48.23/CP.Pass.API/api", "http://10.48.48.23/CP.Pass.Market");

		/**
		 * Default API base, used only when the system property read in getApiUrl is unset.
		 */
		private final String mApiUrl;
		/**
		 * Default site base, used only when its system property is unset.
		 */
		private final String mSiteUrl;

		Server(String apiUrl, String siteUrl){
			mApiUrl = apiUrl;
			mSiteUrl = siteUrl;
		}

		public String getApiUrl() {
			// When the JVM property "passconnect.api.url" is set, it overrides every constant, so
			// all three servers resolve to the same URL.
			return System.getProperty("passconnect.api.url", mApiUrl);
		}

		public String getSiteUrl() {
			// Same override rule for the site URL through "passconnect.site.url"; nothing in this
			// class reads the site URL.
			return System.getProperty("passconnect.site.url", mSiteUrl);
		}
	}
}
