package com.selbetia.passconnect;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerMessage;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.domainobjects.PassBeacon;
import com.selbetia.passconnect.domainobjects.PassLocation;
import com.selbetia.passconnect.domainobjects.WebServiceRequest;
import com.selbetia.passconnect.domainobjects.WebServiceResponse;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.receivers.RelevantDateBroadcastReceiver;
import com.selbetia.passconnect.services.BeaconService;
import com.selbetia.passconnect.services.GeofenceIntentService;
import com.selbetia.passconnect.utils.NotificationHelper;
import com.selbetia.passconnect.webservices.WebServices;
import com.selbetia.toolkit.utils.iM3Logger;
import com.selbetia.toolkit.utils.iM3VersionHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Process-wide holder of the location client, GCM registration state, and the cached passes,
 * favorites and messages with their listeners.
 */
@SuppressWarnings("unused")
public class MainApplication extends Application
{
    /**
     * Singleton instance;
     */
    private static MainApplication instance;

    /**
     * Shared Gson instance.
     */
    private static final Gson gson = new Gson();

    /**
     * Exponential-backoff interval until we successfully register with
     * Google Cloud Messaging.
     */
    long                                       retryDelayMs = 5000;

    /**
     * Current state of beacon scanning. Updated by startBeaconScanning().
     */
    volatile boolean running = false;

    /**
     * All the geofences known for this device.
     */
    private final List<Geofence>               geofences    = new ArrayList<>();

    /**
     * Single-instance Google API client, for the Location APIs.
     */
    GoogleApiClient apiClient;

    /**
     * Queued-up listener(s) waiting for the client to be connected.
     */
    List<OnLocationClientAvailableListener> locationClientListeners;

    /**
     * Loaded passes.  Passing a null value indicates an error has occurred.
     */
    private PMConsumerPass[] consumerPasses = null;

    /**
     * Queued up listeners needing to know when the consumer passes have been loaded.
     */
    private List<OnConsumerPassesLoadedListener> consumerPassesListeners;

    /**
     * Loaded favorites.  Passing a null value indicates an error has occurred.
     */
    private String[] favorites = null;

    /**
     * Queued up listeners needing to know when the favorites have been loaded.
     */
    private List<OnFavoritesLoadedListener> favoritesListeners;

    /**
     * Loaded messages.  Passing a null value indicates an error has occurred.
     */
    private PMConsumerMessage[] messages = null;

    /**
     * Queued up listeners needing to know when the messages have been loaded.
     */
    private List<OnMessagesLoadedListener> messagesListeners;

    /**
     * Initialize the application.
     * @see android.app.Application#onCreate()
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Assign the singleton instance
        instance = this;

        // Disable logging
        iM3Logger.setEnabled(false);

        // Configure & initialize Crittercism
        Crittercism.initialize(getApplicationContext(), getString(R.string.crittercism_app_id), new CrittercismConfig());

        // Initialize Google Analytics.
        GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);

        // Initialize the consumer API
        PassMarketConsumerAPI.init(this, PassMarketConsumerAPI.Server.PRODUCTION, getString(R.string.passmarket_api_key), getString(R.string.passmarket_api_secret_key));

        // Init queued listener queues
        locationClientListeners   = new ArrayList<>();
        consumerPassesListeners = new ArrayList<>();
        favoritesListeners = new ArrayList<>();
        messagesListeners = new ArrayList<>();

        // Initialize & open a new GMS client object.
        apiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
                {
                    @Override
                    public void onConnected(Bundle bundle)
                    {
                        iM3Logger.debug("GMS connected");
                        NotificationHelper.cancelLocalNotification(MainApplication.this);
                        // Geofences are pushed on connect only after scanning has started.
                        if (running) updateGeofences();
                        // Listeners are one-shot: each runs once on connection and is then
                        // removed.
                        for (OnLocationClientAvailableListener listener : locationClientListeners) listener.onLocationClientAvailable(apiClient);
                        locationClientListeners.clear();
                    }
                    @Override
                    public void onConnectionSuspended(int i)
                    {
                        iM3Logger.debug("GMS connection suspended");
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult)
                    {
                        // Reconnects every 3000 ms on the main looper, with no retry limit.
                        iM3Logger.debug("GMS connection failed; retrying in a few seconds.");
                        Handler handler = new Handler(getMainLooper());
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                apiClient.connect();
                            }
                        }, 3000);
                    }
                })
                .build();
        // The listener lists must exist before connecting, because onConnected iterates
        // locationClientListeners.
        apiClient.connect();

        SharedPreferences localInformationPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The device id is written only when none is stored, so it stays fixed across launches.
        if(TextUtils.isEmpty(localInformationPreferences.getString("device_id", null)))
            localInformationPreferences.edit().putString("device_id", PassMarketConsumerAPI.getDeviceId().toString()).apply();

        // Registration is skipped when no sender id is configured or an ID is already cached for
        // this app version.
        if(!TextUtils.isEmpty(getString(R.string.gcm_sender_id)) && getGcmRegistrationId() == null) registerGcm();

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(300, true, true, false))
                .build();

        // Create universal-image-loader configuration
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this).defaultDisplayImageOptions(options).memoryCacheSizePercentage(50).build();
        ImageLoader.getInstance().init(configuration);
    }

    /**
     * Get the static application context for this application.
     * @return App context.
     */
    public static MainApplication getInstance()
    {
        return instance;
    }

    /**
     * Check whether services work.
     * @return true if services should be set-up.
     */
    private boolean checkPlayServices()
    {
        // Check if services work at the moment
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS)
        {
            // If it is an error, notify user
            if (GooglePlayServicesUtil.isUserRecoverableError(result))
                NotificationHelper.showLocalNotification(this, getString(R.string.app_name_full), GooglePlayServicesUtil.getErrorString(result), GooglePlayServicesUtil.getErrorPendingIntent(result, this, 1));

            // In any way, Google Play Services cannot be used
            return false;
        }
        else return true;
    }

    /**
     * Get the current app's GCM registration ID, if available. If it isn't, you
     * should obtain it by calling registerGcm().
     * @return The cached GCM registration ID, or null if we don't currently have one.
     */
    public String getGcmRegistrationId()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        iM3Logger.debug("Current GCM registration ID: " + preferences.getString("gcm_reg_id", null));
        // An ID saved under another app version code counts as missing, which forces a new
        // registration after an update. -1 means no ID was ever saved.
        if(preferences.getInt("gcm_registration_id_app_version", -1) != iM3VersionHelper.getAppVersionCode(this)) return null;
        else return preferences.getString("gcm_reg_id", null);
    }

    /**
     * Register or re-register this device with Google Cloud Messaging if necessary.
     * The <code>gcm_sender_id</code> string must have been configured.
     * A registration ID, in the context of Google Cloud Messaging, is
     * an ID that uniquely identifies an instance of a specific application running on a specific device.
     * @see #getGcmRegistrationId()
     */
    @SuppressWarnings("UnusedDeclaration")
    public void registerGcm()
    {
        // Make sure we have a valid, configured GCM sender id to even enable this feature
        if(TextUtils.isEmpty(getString(R.string.gcm_sender_id))) return;

        // Begin a background task for this registration attempt. Don't start if we can't use play services.
        if(checkPlayServices())
        {
            new AsyncTask<Void, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(Void... voids)
                        {
                            // Reuse the cached registration ID if there is one
                            String registrationId = getGcmRegistrationId();
                            // A cached ID skips registration with Google but is still sent to the
                            // web service below.
                            if(registrationId == null)
                            {
                                try
                                {
                                    // Get a new registration ID instance from Google
                                    registrationId = GoogleCloudMessaging.getInstance(MainApplication.this).register(getString(R.string.gcm_sender_id));
                                }
                                catch(IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }

                            iM3Logger.debug("New GCM registration ID: " + registrationId);

                            boolean success;
                            if(registrationId != null)
                            {
                                // Save for later
                                PreferenceManager.getDefaultSharedPreferences(MainApplication.this).edit()
                                        .putString("gcm_reg_id", registrationId)
                                        .putInt("gcm_registration_id_app_version", iM3VersionHelper.getAppVersionCode(MainApplication.this))
                                        .apply();
                                success = true;

                                // Register the device for push with the web service, only when authenticated
                                if(PassMarketConsumerAPI.isAuthenticated())
                                {
                                    String webServiceUrl;
                                    String agencyId;
                                    if(PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION)
                                    {
                                        webServiceUrl = System.getProperty("passconnect.devices.url", "https://devices.cardhub.example/api/androidmobileapp/");
                                        agencyId = getString(R.string.agency_id_production);
                                    }
                                    else
                                    {
                                        webServiceUrl = "https://stagedevices.cardhub.example/api/androidmobileapp/";
                                        agencyId = getString(R.string.agency_id_stage);
                                    }

                                    WebServiceRequest webServiceRequest = new WebServiceRequest();
                                    webServiceRequest.setUrl(webServiceUrl);
                                    webServiceRequest.setAuthorizationToken(PassMarketConsumerAPI.getAuthorizationToken());
                                    webServiceRequest.setDeviceId(PassMarketConsumerAPI.getDeviceId().toString());
                                    webServiceRequest.setPackageName(getPackageName());
                                    webServiceRequest.setAgencyId(agencyId);
                                    webServiceRequest.setRegistrationId(registrationId);
                                    webServiceRequest.setDeviceType(2);

                                    WebServiceResponse webServiceResponse = WebServices.registerDevice(webServiceRequest);
                                    // Only 200 and 201 count as success. Any other status, or no
                                    // response, returns false and schedules a retry, even though
                                    // the ID is already saved.
                                    if(webServiceResponse == null || (webServiceResponse.getStatusCode() != 200 && webServiceResponse.getStatusCode() != 201))
                                    {
                                        success = false;
                                        iM3Logger.error("Failed to register device for push");
                                    }
                                }
                            }
                            else success = false;
                            return success;
                        }

                        /**
                         * Logs success, or schedules a retry on failure.
                         */
                        @Override
                        protected void onPostExecute(Boolean success)
                        {
                            if(success)iM3Logger.debug("GCM registered");
                            else scheduleGcmRetry();
                        }

                    }.execute(); // execute the async task for gcm registration.
        }
        else scheduleGcmRetry();
    }

    /**
     * Schedule a retry for re-registering with GCM.
     */
    final void scheduleGcmRetry()
    {
        // Handler() needs a looper on the calling thread. onPostExecute and this runnable run on
        // the main thread.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The delay doubles before each retry, so waits run 5 s, 10 s, 20 s and so on. It
                // is never reset after a success.
                retryDelayMs *= 2;
                registerGcm();
            }
        }, retryDelayMs);
    }

    /**
     * Unregister this device from push with the web service.
     * A registration ID, in the context of Google Cloud Messaging, is an ID that uniquely identifies an instance of a specific
     * application running on a specific device.
     * @see #registerGcm()
     * @see #getGcmRegistrationId()
     */
    @SuppressWarnings("UnusedDeclaration")
    public void unregisterGcm()
    {
        // Make sure we have a valid, configured GCM sender id to even enable this feature
        if(TextUtils.isEmpty(getString(R.string.gcm_sender_id))) return;

        // Read now: logOut clears the token before the background work runs
        final String authorizationToken = PassMarketConsumerAPI.getAuthorizationToken();

        // Background work to unregister
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... voids)
            {
                String webServiceUrl;
                String agencyId;
                if(PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION)
                {
                    webServiceUrl = System.getProperty("passconnect.devices.url", "https://devices.cardhub.example/api/androidmobileapp/");
                    agencyId = getString(R.string.agency_id_production);
                }
                else
                {
                    webServiceUrl = "https://stagedevices.cardhub.example/api/androidmobileapp/";
                    agencyId = getString(R.string.agency_id_stage);
                }

                WebServiceRequest webServiceRequest = new WebServiceRequest();
                webServiceRequest.setUrl(webServiceUrl);
                webServiceRequest.setAuthorizationToken(authorizationToken);
                webServiceRequest.setDeviceId(PassMarketConsumerAPI.getDeviceId().toString());
                webServiceRequest.setPackageName(getPackageName());
                webServiceRequest.setAgencyId(agencyId);

                WebServiceResponse webServiceResponse = WebServices.unregisterDevice(webServiceRequest);
                if(webServiceResponse == null || webServiceResponse.getStatusCode() != 200) iM3Logger.error("Failed to unregister device for push");
                // Always reports success. A failed unregister is only logged and never retried,
                // and no registration ID is sent.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                if(success) iM3Logger.debug("GCM unregistered");
            }

        }.execute(); // execute the async task for gcm unregistration.
    }

    /**
     * Register the known geofences, then start the app's beacon service and queue any devices we know about to start scanning.
     */
    public void startBeaconScanning()
    {
        // Register geofences
        running = true;
        // running is set first, so later connections and registerPass also push geofences.
        updateGeofences();

        // For supported phones, start the beacon service
        SharedPreferences localInformationPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Beacon scanning requires API level 18 and the Bluetooth LE feature.
        if(iM3VersionHelper.isAtLeastApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            // The loop is the only statement under this check, so the service below starts even
            // when automatic check-in is off.
            if(localInformationPreferences.getBoolean("automatic_check_in_enabled", true))
                for(String key : localInformationPreferences.getAll().keySet())
                {
                    if(key.startsWith("profile_pass_beacon_name"))
                    {
                        // Profile keys pair by suffix: "profile_pass_beacon_name" plus s goes with
                        // "automatic_check_in_store_enabled" plus s, which defaults to enabled.
                        String suffix = key.replace("profile_pass_beacon_name", "");
                        String beaconName = localInformationPreferences.getString(key, "");
                        if(localInformationPreferences.getBoolean("automatic_check_in_store_enabled" + suffix, true))
                            BeaconService.registerProfileBeacon(MainApplication.this, suffix, beaconName);
                    }
                }
            startService(new Intent(this, BeaconService.class));
        }
    }

    /**
     * Accessor.
     * @return true if beacon scanning has been started.
     */
    public synchronized boolean isRunning()
    {
        // running is written without this lock; volatile makes the latest value visible here
        // anyway.
        return running;
    }

    /**
     * Register a pass's relevance info: alarms, geofences and beacons.
     * @param pass Pass to register.
     */
    public void registerPass(Pass pass)
    {
        if(pass.hasRelevanceInfo())
        {
            iM3Logger.debug("Registering relevance info for " + pass.getSerialNumber());
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            // Reminder for whatever the pass says is relevant, if in the future
            Date date = pass.getRelevantDate();
            // Only dates at or after now get alarms.
            if(date != null && date.getTime() >= new Date().getTime())
            {
                iM3Logger.debug("Relevant date: " + date);
                Intent intent = new Intent(this, RelevantDateBroadcastReceiver.class);
                // Adding the current time makes each registration's Intent distinct, so alarms for
                // different passes do not replace each other. Extras alone would not make the
                // PendingIntents differ.
                intent.setAction(RelevantDateBroadcastReceiver.ACTION_PREFIX + new Date().getTime());
                intent.putExtra("pass_type_identifier", pass.getPassTypeIdentifier());
                intent.putExtra("pass_serialnumber", pass.getSerialNumber());
                intent.putExtra("pass_relevance_time", date.getTime());
                alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime(), PendingIntent.getBroadcast(this, 0, intent, 0));

                // Also set an alarm 2 hours in advance
                alarmManager.set(AlarmManager.RTC_WAKEUP, date.getTime() - (2 * 60 * 60 * 1000), PendingIntent.getBroadcast(this, 1, intent, 0));
            }

            // Register geofences
            int radius = (pass.usesWideGeofence() || pass.usesExtendedGeofence()) ? 1000 : 100;
            for (PassLocation location : pass.getLocations())
            {
                // Prepare a geofence; the request id is kept within 100 characters
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                String passType = pass.getPassTypeIdentifier();
                String serialNumber = pass.getSerialNumber();
                String requestId = latitude + "," + longitude;
                // Request ids are kept to 100 characters: 98 for the parts plus two semicolons. If
                // the coordinates and serial already reach 98, the pass type is dropped and the
                // serial keeps only its tail. Example: 17 coordinate characters and a 90-character
                // serial make 107, so the serial keeps its last 81 and the id is 0+1+81+1+17 =
                // 100.
                if(requestId.length() + serialNumber.length() >= 98)
                {
                    passType = "";
                    serialNumber = serialNumber.substring(Math.max(0, serialNumber.length() - (98 - requestId.length())), serialNumber.length());
                }
                else passType = passType.substring(Math.max(0, passType.length() - (98 - requestId.length() - serialNumber.length())), passType.length());
                requestId = passType + ";" + serialNumber + ";" + requestId;
                Geofence geofence = new Geofence.Builder().setCircularRegion(latitude, longitude, radius).setRequestId(requestId).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).setExpirationDuration(Geofence.NEVER_EXPIRE).build();

                // Save it off for later
                geofences.add(geofence);
                // The whole list is sent again after each addition, and only once scanning has
                // started. Until then geofences wait in the list.
                if(running) updateGeofences();
            }

            // Register beacons
            if(iM3VersionHelper.isAtLeastApiLevel(Build.VERSION_CODES.JELLY_BEAN_MR2) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                for (PassBeacon beacon : pass.getBeacons())
                    BeaconService.registerPassBeacon(MainApplication.this, beacon.getUuid(), beacon.getMajor(), beacon.getMinor(), pass);
        }
    }

    /**
     * Send all known geofences to the location API, if the client is connected.
     */
    final synchronized void updateGeofences()
    {
        // Only if the client is connected
        if(apiClient != null && apiClient.isConnected())
        {
            // Create the pending intent that will receive callbacks
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, GeofenceIntentService.class), PendingIntent.FLAG_UPDATE_CURRENT);

            // Register the geofences; transitions are delivered to the pending intent.
            if(geofences.size() > 0)
            {
                GeofencingRequest request = new GeofencingRequest.Builder().addGeofences(geofences).setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_DWELL | GeofencingRequest.INITIAL_TRIGGER_EXIT).build();
                LocationServices.GeofencingApi.addGeofences(apiClient, request, pendingIntent).setResultCallback(new ResultCallback<Status>()
                {
                    @Override
                    public void onResult(Status status)
                    {
                        iM3Logger.debug(status.getStatusMessage());
                    }
                });
            }
        }
    }

    /**
     * Set currently loaded passes.
     * @param passes Passes, passing null indicates an error occurred.
     */
    public void setConsumerPasses(PMConsumerPass[] passes)
    {
        consumerPasses = passes;
        // The store of each pass is saved for automatic check-in, by its account id, under its name
        if(consumerPasses != null)
        {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            for(PMConsumerPass pass : consumerPasses) editor.putString("profile_pass_beacon_name" + pass.getAccountId(), pass.getAccountName());
            editor.apply();
        }
        // Only the first loyalty pass is saved. A null list leaves the previously saved one in
        // place.
        if(consumerPasses != null && BuildConfig.APP_TYPE == AppType.LOYALTY)
        {
            // Save off the loyalty card pass, if we're using it
            for(PMConsumerPass pass : consumerPasses)
            {
                if(pass.getPassTemplateType() == PMTypes.PassType.LOYALTY)
                {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("loyalty_pass", gson.toJson(pass)).apply();
                    break;
                }
            }
        }

        // Alert any queued listeners
        for(OnConsumerPassesLoadedListener listener : consumerPassesListeners)
            if(passes != null) listener.onConsumerPassesLoaded(passes);
            else listener.onNoConsumerPasses();
    }

    /**
     * Update a single pass.
     * @param pass Pass to update.
     */
    public void updateConsumerPass(PMConsumerPass pass)
    {
        // Make sure we haven't cleared the listing completely
        PMConsumerPass[] newList = consumerPasses;
        if(newList != null)
        {
            // First, try to update the pass in place
            boolean updated = false;
            for(int i = 0; i < newList.length; i++)
            {
                // Passes are matched by id. A match is replaced inside the cached array itself, so
                // arrays already returned by getConsumerPasses see the change.
                if(newList[i].getPassId().equals(pass.getPassId()))
                {
                    newList[i] = pass;
                    updated = true;
                    break;
                }
            }

            // If the item wasn't inserted, add it to the list
            if(!updated)
            {
                // With no match the pass is appended: the copy is one element longer and the pass
                // takes the last slot.
                newList = Arrays.copyOf(newList, newList.length + 1);
                newList[newList.length - 1] = pass;
            }
        }
        else
        {
            // If we have no list, we'll just construct a new one with our pass
            newList = new PMConsumerPass[1];
            // With no list, the result is a one-element array holding just this pass.
            newList[newList.length - 1] = pass;
        }
        setConsumerPasses(newList);
    }

    /**
     * Get a cached, loaded list of consumer's passes.
     * @return List of passes.
     */
    public PMConsumerPass[] getConsumerPasses()
    {
        return consumerPasses;
    }

    /**
     * Set currently loaded favorites.
     * @param newFavorites New favorite set, passing null indicates an error occurred.
     */
    public void setFavorites(String[] newFavorites)
    {
        this.favorites = newFavorites;

        // Alert any queued listeners
        for(OnFavoritesLoadedListener listener : favoritesListeners)
            if(newFavorites != null) listener.onFavoritesLoaded(newFavorites);
            else listener.onNoFavorites();
    }

    /**
     * Get a cached, loaded list of consumer's favorites.
     * @return List of favorites.
     */
    public String[] getFavorites()
    {
        return favorites;
    }

    /**
     * Set currently loaded messages.
     * @param newMessages New message set, passing null indicates an error occurred.
     */
    public void setMessages(PMConsumerMessage[] newMessages)
    {
        this.messages = newMessages;

        // Alert any queued listeners
        for(OnMessagesLoadedListener listener : messagesListeners)
            if(newMessages != null) listener.onMessagesLoaded(newMessages);
            else listener.onNoMessages();
    }

    /**
     * Get a cached, loaded list of consumer's messages.
     * @return List of messages.
     */
    public PMConsumerMessage[] getMessages()
    {
        return messages;
    }

    /**
     * Log out - destroys session information and any saved credentials.
     */
    public void logOut()
    {
        unregisterGcm();
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("consumer_id").remove("loyalty_pass").remove("refer_links").apply();
        // The null setters tell every registered listener that there is no data.
        setConsumerPasses(null);
        setFavorites(null);
        setMessages(null);
        PassMarketConsumerAPI.logOut();
    }

    /**
     * Queue a listener that will be called the next time the google play services API client is available, immediately if it already is.
     * @param listener Listener to alert.
     */
    public void whenLocationClientAvailable(OnLocationClientAvailableListener listener)
    {
        // Runs immediately when connected. Otherwise the listener waits for the next onConnected.
        if(apiClient != null && apiClient.isConnected()) listener.onLocationClientAvailable(apiClient);
        else locationClientListeners.add(listener);
    }

    /**
     * Listen for consumer passes being loaded.
     * @param listener Listener to be updated.
     */
    public void addConsumerPassesListener(OnConsumerPassesLoadedListener listener)
    {
        // The listener stays registered and is also called at once with the current state. Before
        // any load, that call is onNoConsumerPasses, the same as after an error.
        consumerPassesListeners.add(listener);
        if(getConsumerPasses() != null) listener.onConsumerPassesLoaded(getConsumerPasses());
        else listener.onNoConsumerPasses();
    }

    /**
     * Stop listening.
     * @param listener Listener to no longer be updated.
     */
    public void removeConsumerPassesListener(OnConsumerPassesLoadedListener listener)
    {
        consumerPassesListeners.remove(listener);
    }

    /**
     * Listen for favorites being loaded.
     * @param listener Listener to be updated.
     */
    public void addFavoritesListener(OnFavoritesLoadedListener listener)
    {
        favoritesListeners.add(listener);
        // Called at once with the current state, as for passes.
        if(getFavorites() != null) listener.onFavoritesLoaded(getFavorites());
        else listener.onNoFavorites();
    }

    /**
     * Stop listening.
     * @param listener Listener to no longer be updated.
     */
    public void removeFavoritesListener(OnFavoritesLoadedListener listener)
    {
        favoritesListeners.remove(listener);
    }

    /**
     * Listen for messages being loaded.
     * @param listener Listener to be updated.
     */
    public void addMessagesListener(OnMessagesLoadedListener listener)
    {
        messagesListeners.add(listener);
        // Called at once with the current state, as for passes.
        if(getMessages() != null) listener.onMessagesLoaded(getMessages());
        else listener.onNoMessages();
    }

    /**
     * Stop listening.
     * @param listener Listener to no longer be updated.
     */
    public void removeMessagesListener(OnMessagesLoadedListener listener)
    {
        messagesListeners.remove(listener);
    }

    public interface OnLocationClientAvailableListener
    {
        public void onLocationClientAvailable(GoogleApiClient client);
    }

    public interface OnConsumerPassesLoadedListener
    {
        public void onConsumerPassesLoaded(PMConsumerPass[] passes);
        public void onNoConsumerPasses();
    }

    public interface OnFavoritesLoadedListener
    {
        public void onFavoritesLoaded(String[] favorites);
        public void onNoFavorites();
    }

    public interface OnMessagesLoadedListener
    {
        public void onMessagesLoaded(PMConsumerMessage[] messages);
        public void onNoMessages();
    }
}
