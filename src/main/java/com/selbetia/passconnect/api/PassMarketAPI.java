package com.selbetia.passconnect.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.selbetia.passconnect.api.callbacks.GetConsumerStatusCallback;
import com.selbetia.passconnect.api.callbacks.IsAliveCallback;
import com.selbetia.passconnect.api.callbacks.MerchantLoginCallback;
import com.selbetia.passconnect.api.callbacks.PassDetailsCallback;
import com.selbetia.passconnect.api.callbacks.PassTransactionCallback;
import com.selbetia.passconnect.api.callbacks.PushRegistrationCallback;
import com.selbetia.passconnect.api.callbacks.RecentTransactionDetailsCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMAddLoyaltyPointsRequest;
import com.selbetia.passconnect.api.domainobjects.PMMerchantLoginRequest;
import com.selbetia.passconnect.api.domainobjects.PMPassTransaction;
import com.selbetia.toolkit.network.ContentType;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.selbetia.toolkit.utils.iM3Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class PassMarketAPI {

	public static enum Server {

		PRODUCTION("https://api.loyaltyservice.example/api"),
		STAGE("https://stageapi.loyaltyservice.example/api"),
		DEVELOPMENT("http://10.48.48.23/CP.Pass.API/api");

		private final String mUrl;
		private Server(String url) {
			this.mUrl = url;
		}

		public String getUrl() {
			return System.getProperty("passconnect.merchant.api.url", mUrl);
		}

		/**
		 * Returns the base URL, so string concatenation with sServer yields full request URLs such
		 * as ".../api/alive".
		 */
		@Override
		public String toString() {
			return getUrl();
		}
	}
	
	static Server sServer;
	
	/**
	 * Initializes the communication API that speaks with the PassMarket REST
	 * API.
	 * 
	 * @param context
	 * 		Android context.
	 * @param server
	 * 		Server to send requests.
	 */
	public static void init(Context context, Server server) {
		// The server must be set before any request runs, because every URL is built from sServer.
		setServer(server);
		
		// Restores a login saved by setLoginResponse, so authentication survives a restart.
		// Unparseable stored JSON is ignored and leaves the API unauthenticated.
		sSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String responseString = sSharedPreferences.getString(PREF_LOGIN_RESPONSE, null);
		if (responseString != null) {
			try {
				sLoginResponse = new Gson().fromJson(responseString, MerchantLoginResponse.class);
			} catch (JsonParseException e) { }
		}
		
		// The HTTP client is initialized after the stored login is restored. Requests made before
		// init() use an uninitialized client.
		iM3HttpClient.init(iM3HttpClient.Adapter.APACHE);
	}
	
	public static void setServer(Server server) {
		sServer = server;
	}
	
	/**
	 * Retrieves the server currently targeted.
	 * 
	 * @return
	 * 		The activated server.
	 */
	public static Server getServer() {
		return sServer;
	}
	
	/**
	 * Returns whether or not the current PassMarket API communication model is
	 * authenticated.
	 * 
	 * @return
	 * 		True if the model is authenticated, false otherwise.
	 */
	public static boolean isAuthenticated() {
		return (sLoginResponse != null);
	}
	
	public static boolean isAdmin() {
		// False when not logged in, regardless of any earlier session.
		return (sLoginResponse != null && sLoginResponse.isAdmin());
	}
	
	public static String getAccountId() {
		// Null when not logged in.
		return (sLoginResponse != null) ? sLoginResponse.getAccountId() : null;
	}
	
	public static int getTimeZoneOffset() {
		// Offset in seconds. Returns 0 when not logged in, which is indistinguishable from a real
		// zero offset.
		return (sLoginResponse != null) ? sLoginResponse.getTimeZoneOffsetSeconds() : 0;
	}
	
	/**
	 * Tests whether or not the PassMarket platform is alive.
	 * 
	 * @param callback
	 * 		Callback to receive on the status.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection isAlive(final IsAliveCallback callback) {
		
		// Each request runs on an AsyncTask. The callback is invoked on the UI thread from
		// onPostExecute and may be null.
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {

			@Override
			protected HttpStatusCode doInBackground(Void... voids) {
				
				String url = sServer + "/alive";
				iM3HttpResponse rawResponse = iM3HttpClient.get(url);
				
				return HttpStatusCode.getByStatusCode(rawResponse.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				
				if (callback != null) {
					// Alive means exactly 200 OK. Any other status, including other 2xx codes,
					// reports false.
					boolean aliveStatus = (statusCode == HttpStatusCode.OK);
					callback.onCompleted(aliveStatus, statusCode);
				}
			}
		}.execute());
	}
	
	private final static String PREFS_FILE = "passmarket_api";
	private final static String PREF_LOGIN_RESPONSE = "pref_login_response";
	
	private static SharedPreferences sSharedPreferences;
	static MerchantLoginResponse sLoginResponse;
	
	/**
	 * Attempts to log-in using the given parameters.
	 * 
	 * @param request
	 * 		Log-in request parameters.
	 * @param callback
	 * 		Callback to receive on status of log-in request.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection logIn(final PMMerchantLoginRequest request, final MerchantLoginCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, PMStatus>() {

			@Override
			protected PMStatus doInBackground(Void... voids) {
				String url = sServer + "/login";
				iM3HttpResponse rawResponse = iM3HttpClient.post(url, request.toJson(), ContentType.JSON);
				
				// process response
				MerchantLoginResponse response = MerchantLoginResponse.fromJson(rawResponse.getBody());
				// The body is parsed before the status check so that error code and message reach
				// the callback either way. Any non-OK status clears the stored login as well,
				// which logs out a previous session.
				if (rawResponse.getStatusCode() == iM3HttpResponse.iM3HttpStatus.OK) {
					setLoginResponse(response);
				} else {
					setLoginResponse(null);
				}

				return new PMStatus(HttpStatusCode.getByStatusCode(rawResponse.getStatusCode()),
						response.getErrorCode(), response.getMessage());
			}

			@Override
			protected void onPostExecute(PMStatus statusCode) {
				if (callback != null) {
					// Success is judged by the HTTP status alone. The error code and message are
					// passed along in statusCode.
					callback.onCompleted((statusCode.getStatusCode() == HttpStatusCode.OK), statusCode);
				}
			}
		}.execute());
	}
	
	/**
	 * Logs out of the communication service.
	 */
	public static void logOut() {
		
		setLoginResponse(null);
	}
	
	/**
	 * Updates the in-memory login first, then persists it as JSON or removes it. Requires init()
	 * to have set sSharedPreferences, or this throws. commit() writes synchronously, and logIn
	 * calls it on the background thread.
	 */
	static void setLoginResponse(final MerchantLoginResponse response) {
		
		// update member response
		sLoginResponse = response;
		
		// update local storage
		SharedPreferences.Editor editor = sSharedPreferences.edit();
		if (response == null) {
			editor.remove(PREF_LOGIN_RESPONSE);
		} else {
			editor.putString(PREF_LOGIN_RESPONSE, new Gson().toJson(response));
		}
		editor.commit();
	}
	
	/**
	 * Retrieves the pass details for the given external identifier.
	 * 
	 * @param externalId
	 * 		External identifier to retrieve pass for.
	 * @param callback
	 * 		Callback to receive on status of request.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection getPassDetailsFromExternalId(final String externalId,
			final PassDetailsCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, PMPassDetails>() {

			@Override
			protected PMPassDetails doInBackground(Void... voids) {
				
				// generate URL
				String url = sServer + "/pass/details/ext/" + externalId;
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = getPayloadHash("externalIdentifier", externalId, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				// Dereferences sLoginResponse without a check. Call this only after a successful
				// logIn or a restored login, when isAuthenticated() is true.
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				iM3HttpResponse rawResponse = iM3HttpClient.get(url, ContentType.JSON, headers);
				
				// process response
				PMPassDetails response = PMPassDetails.fromJson(rawResponse.getBody());
				// Unlike the pass-id lookup, this has no fallback when the body does not parse.
				response.setHttpStatusCode(rawResponse.getStatusCode());
				return response;
			}

			@Override
			protected void onPostExecute(PMPassDetails response) {
				
				if (callback != null) {
					callback.onCompleted(response, response.getStatusCode());
				}
			}
		}.execute());
	}
	
	/**
	 * Retrieves the pass details for the given PassMarket identifier.
	 * 
	 * @param passId
	 * 		PassMarket identifier to retrieve pass for.
	 * @param callback
	 * 		Callback to receive on status of request.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection getPassDetailsFromPassId(final String passId, final PassDetailsCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, PMPassDetails>() {

			@Override
			protected PMPassDetails doInBackground(Void... voids) {

				// generate URL
				String url = sServer + "/pass/details/" + passId;
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = getPayloadHash("passId", passId, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
								
				// execute request
				iM3HttpResponse rawResponse = iM3HttpClient.get(url, ContentType.JSON, headers);
				
				// process response
				PMPassDetails response = PMPassDetails.fromJson(rawResponse.getBody());
				// Substitutes an empty details object when the body does not parse. The callback
				// then always gets an object that carries the HTTP status.
				if (response == null) {
					response = new PMPassDetails();
				}
				response.setHttpStatusCode(rawResponse.getStatusCode());
				return response;
			}

			@Override
			protected void onPostExecute(PMPassDetails response) {
				
				if (callback != null) {
					callback.onCompleted(response, response.getStatusCode());
				}
			}
		}.execute());
	}
	
	public static PMConnection getConsumerStatus(final String externalIdentifier, final boolean overriding,
			final GetConsumerStatusCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, PMConsumerStatusResponse>() {

			@Override
			protected PMConsumerStatusResponse doInBackground(Void... voids) {
				
				// generate URL
				String encodedExternalIdentifier = externalIdentifier;
				try {
					encodedExternalIdentifier = URLEncoder.encode(externalIdentifier, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String url = sServer + "/pos/" + encodedExternalIdentifier
						+ "?overriding=" + (overriding ? "TRUE" : "FALSE");
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				// The signature covers the raw identifier, not the URL-encoded form used in the
				// path. If encoding fails, the raw identifier is also used in the path.
				String hash = getPayloadHash("externalIdentifier", externalIdentifier, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				iM3HttpResponse rawResponse = iM3HttpClient.get(url, ContentType.JSON, headers);
				
				// process response
				PMConsumerStatusResponse response = PMConsumerStatusResponse.fromJson(rawResponse.getBody());
				response.setHttpStatusCode(rawResponse.getStatusCode());
				return response;
			}

			@Override
			protected void onPostExecute(PMConsumerStatusResponse response) {
				
				if (callback != null) {
					callback.onCompleted(response, response.getStatusCode());
				}
			}
		}.execute());
	}
	
	public static PMConnection addLoyaltyPoints(final String externalIdentifier, final PMAddLoyaltyPointsRequest request,
			final PassTransactionCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {

			@Override
			protected HttpStatusCode doInBackground(Void... voids) {
				
				// generate URL
				String url = sServer + "/pos/" + externalIdentifier + "/points";
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = getPayloadHash("externalIdentifier", externalIdentifier, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				iM3HttpResponse rawResponse = iM3HttpClient.post(url, request.toJson(), ContentType.JSON, headers);
				
				// process response
				return HttpStatusCode.getByStatusCode(rawResponse.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				
				if (callback != null) {
					// Only 201 CREATED counts as success here. Other 2xx codes are reported as
					// failure.
					callback.onCompleted((statusCode == HttpStatusCode.CREATED), statusCode);
				}
			}
		}.execute());
	}
	
	/**
	 * Issues a transaction request to update a given pass.
	 * 
	 * @param transaction
	 * 		Transaction to issue.
	 * @param callback
	 * 		Callback to receive on completion status.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection passTransaction(final PMPassTransaction transaction,
			final PassTransactionCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {

			@Override
			protected HttpStatusCode doInBackground(Void... voids) {
				
				// generate URL
				String url = null;
				String hash = null;
				// The same timestamp string goes into both the signed payload and the
				// X-Pass-Timestamp header. Regenerating it between the two would make them
				// disagree.
				String strTimestamp = Long.toString(System.currentTimeMillis());
				// A non-null passId takes precedence over the external identifier. The signed key
				// name ("passId" or "externalIdentifier") must match the path that was chosen.
				if (transaction.getPassId() != null) {
					url = sServer + "/pass/" + transaction.getPassId() + "/tx";
					hash = getPayloadHash("passId", transaction.getPassId(), strTimestamp);
				} else {
					url = sServer + "/pass/ext/" + transaction.getExternalIdentifier() + "/tx";
					hash = getPayloadHash("externalIdentifier", transaction.getExternalIdentifier(), strTimestamp);
				}
				
				// build authorization headers
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				iM3HttpResponse rawResponse = iM3HttpClient.post(url, transaction.toJson(), ContentType.JSON, headers);
				
				// process response
				return HttpStatusCode.getByStatusCode(rawResponse.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				if (callback != null) {
					// Success means 201 CREATED only.
					callback.onCompleted((statusCode == HttpStatusCode.CREATED), statusCode);
				}
			}
		}.execute());
	}
	
	/**
	 * Redeems a pass for the given external identifier.
	 * 
	 * @param externalId
	 * 		Identifier to redeem pass for.
	 * @param callback
	 * 		Callback to receive on completion status.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection redeemPassFromExternalIdentifier(final String externalId,
			final PassTransactionCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {

			@Override
			protected HttpStatusCode doInBackground(Void... voids) {
				
				// generate URL
				String url = sServer + "/pass/ext/" + externalId + "/redeem";
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = getPayloadHash("externalIdentifier", externalId, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				String payload = "";
				// The redeem action is expressed by the URL. The body is empty but is still sent
				// as JSON.
				iM3HttpResponse rawResponse = iM3HttpClient.put(url, payload, ContentType.JSON, headers);
				
				// process response
				return HttpStatusCode.getByStatusCode(rawResponse.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				
				if (callback != null) {
					// Redeem succeeds only on 200 OK.
					callback.onCompleted((statusCode == HttpStatusCode.OK), statusCode);
				}
			}
		}.execute());
	}
	
	/**
	 * Redeems a pass for the given PassMarket identifier.
	 * 
	 * @param passId
	 * 		Identifier to redeem pass for.
	 * @param callback
	 * 		Callback to receive on completion status.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection redeemPassFromPassId(final String passId, final PassTransactionCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {

			@Override
			protected HttpStatusCode doInBackground(Void... voids) {
				
				// generate URL
				String url = sServer + "/pass/" + passId + "/redeem";
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = getPayloadHash("passId", passId, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				String payload = "";
				iM3HttpResponse rawResponse = iM3HttpClient.put(url, payload, ContentType.JSON, headers);
				
				// process response
				return HttpStatusCode.getByStatusCode(rawResponse.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				
				if (callback != null) {
					callback.onCompleted((statusCode == HttpStatusCode.OK), statusCode);
				}
			}
		}.execute());
	}
	
	/**
	 * Retrieves the latest transaction details.  Optionally limits the requests to those
	 * transactions before a given date.
	 * 
	 * @param count
	 * 		Number of most recent transaction details to retrieve.
	 * @param beforeDate
	 * 		Date to filter latest transactions by (optional).
	 * @param callback
	 * 		Callback to receive on request status and result.
	 * @return
	 * 		A reference to this request connection.
	 */
	public static PMConnection getRecentTransactionDetails(final int count, final Date beforeDate,
			final RecentTransactionDetailsCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, RecentTransactionDetailsResponse>() {

			@Override
			protected RecentTransactionDetailsResponse doInBackground(Void... voids) {
				
				// generate URL
				String url = sServer + "/report/tx/" + count;
				// beforeDate is sent as epoch milliseconds, both in the path and in the signed
				// values. The set of signed keys depends on whether it is present.
				if (beforeDate != null) {
					url += ("/" + beforeDate.getTime());
				}
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = null;
				if (beforeDate != null) {
					String[] keys = {"count", "beforeDate"};
					String[] values = {Integer.toString(count), Long.toString(beforeDate.getTime())};
					hash = getPayloadHash(keys, values, strTimestamp);
				} else {
					String[] keys = {"count"};
					String[] values = {Integer.toString(count)};
					hash = getPayloadHash(keys, values, strTimestamp);
				}
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				iM3HttpResponse rawResponse = iM3HttpClient.get(url, ContentType.JSON, headers);
				
				// process response
				RecentTransactionDetailsResponse response = RecentTransactionDetailsResponse.fromJson(rawResponse.getBody());
				response.setHttpStatusCode(rawResponse.getStatusCode());
				return response;
			}

			@Override
			protected void onPostExecute(RecentTransactionDetailsResponse response) {
				
				if (callback != null) {
					callback.onCompleted(response.getRecentTransactionDetails(), response.getStatusCode());
				}
			}
		}.execute());
	}
	
	public static PMConnection registerForPushNotifications(final String token,
			final PushRegistrationCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {

			@Override
			protected HttpStatusCode doInBackground(Void... voids) {
				
				// generate URL
				String url = sServer + "/account/apptoken/android/" + token;
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = getPayloadHash("token", token, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				String payload = "";
				// Empty-body PUT with no content type, unlike the redeem calls, which send JSON.
				iM3HttpResponse rawResponse = iM3HttpClient.put(url, payload, headers);
				
				// process response
				return HttpStatusCode.getByStatusCode(rawResponse.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				
				if (callback != null) {
					// Registration accepts both 201 CREATED and 200 OK as success.
					callback.onCompleted((statusCode == HttpStatusCode.CREATED) || (statusCode == HttpStatusCode.OK), statusCode);
				}
			}
		}.execute());
	}
	
	public static PMConnection unregisterForPushNotifications(final String token,
			final PushRegistrationCallback callback) {
		
		return new PMConnection(new AsyncTask<Void, Void, HttpStatusCode>() {

			@Override
			protected HttpStatusCode doInBackground(Void... voids) {
				
				// generate URL
				String url = sServer + "/account/apptoken/android/" + token;
				
				// build authorization headers
				String strTimestamp = Long.toString(System.currentTimeMillis());
				String hash = getPayloadHash("token", token, strTimestamp);
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", "Pass " + sLoginResponse.getAPIKey() + ":" + hash);
				headers.put("X-Pass-Timestamp", strTimestamp);
				
				// execute request
				iM3HttpResponse rawResponse = iM3HttpClient.delete(url, headers);
				
				// process response
				return HttpStatusCode.getByStatusCode(rawResponse.getStatusCode());
			}

			@Override
			protected void onPostExecute(HttpStatusCode statusCode) {
				
				if (callback != null) {
					// Unregistering succeeds only on 200 OK.
					callback.onCompleted((statusCode == HttpStatusCode.OK), statusCode);
				}
			}
		}.execute());
	}
	
	private static final String HASH_ALGORITHM = "HmacSHA256";
	
	private static String getPayloadHash(final String key, final String value, final String timestamp) {
		
		// package payload for hashing
		String[] keys = {key};
		String[] values = {value};
		return getPayloadHash(keys, values, timestamp);
	}
	
	/**
	 * Builds the signed string "k1=v1&k2=v2&timestamp=T" from parallel arrays and returns its HMAC
	 * as lowercase hex. keys drives the loop, so values must be at least as long as keys. Pair
	 * order is kept as given, so reordering keys changes the hash. For example, keys
	 * {"count","beforeDate"}, values {"10","5000"} and timestamp "1000" sign
	 * "count=10&beforeDate=5000&timestamp=1000". Returns null if signing throws.
	 */
	private static String getPayloadHash(final String[] keys, final String[] values, final String timestamp) {
		
		// concat all requested fields into a string "k1=v1&k2=v2"
		StringBuilder concatenatedPayload = new StringBuilder();
		for (int i = 0; i < keys.length; i++) {
			
			// separate key-value pairs
			if (concatenatedPayload.length() > 0) {
				concatenatedPayload.append("&");
			}
			
			// append in the format, "%k=%v"
			concatenatedPayload.append(keys[i] + "=" + values[i]);
		}
		// append timestamp
		concatenatedPayload.append("&timestamp=" + timestamp);
		
		// calculate hash
		String hashString = null;
		try {
			// Signing reads the secret from sLoginResponse. Every signed request therefore needs a
			// stored login, or this line throws.
			hashString = getSha256Hash(sLoginResponse.getAPISecretKey(), concatenatedPayload.toString());
		} catch (SignatureException e) {
			iM3Logger.log(e);
		}
		
		// return hash of payload
		return hashString;
	}
	
	private static String getSha256Hash(final String key, final String value) throws SignatureException {
		
		try {
			
			// compute hash
			Key sk = new SecretKeySpec(key.getBytes(), HASH_ALGORITHM);
			Mac mac = Mac.getInstance(sk.getAlgorithm());
			mac.init(sk);
			
			// convert hash to hex string
			return toHexString(mac.doFinal(value.getBytes()));
		} catch (NoSuchAlgorithmException e) {
			iM3Logger.log(e);
			throw new SignatureException("Error building signature, no " + HASH_ALGORITHM + " algorithm in device");
		} catch (InvalidKeyException e) {
			iM3Logger.log(e);
			throw new SignatureException("Error building signature, invalid key: " + HASH_ALGORITHM);
		}
	}
	
	// converts bytes of a hash to a hex string
	private static String toHexString(final byte[] bytes) {
		
	    StringBuilder hex = new StringBuilder(2 * bytes.length);
	    Formatter formatter = new Formatter(hex);
	    for (byte b : bytes) {
	        // %x on a byte prints it as unsigned two-digit hex, so -1 gives "ff". A 32-byte
	        // HmacSHA256 result becomes 64 characters.
	        formatter.format("%02x", b);
	    }
	    formatter.close();

	    return hex.toString();
	}
}
