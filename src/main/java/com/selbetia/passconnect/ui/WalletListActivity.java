/*
 * Shows the installed passes grouped into one list row per organization name, and brings in new
 * passes from links, files, content URIs and scanned codes. On create, a background task reads
 * each file in the passes directory and the rows are built on the UI thread; after that, a
 * first-launch scan of recent browser history, beacon registration and any pass named or linked by
 * the launching intent run. AsyncPassLoader turns a URI into a signature-checked pass in the
 * background and, on success, installs it, adds it to its row and opens it, while failures are
 * mapped by error code to one of three dialogs. The selectedAccount field ties an item click or an
 * install to the next onStart, which prunes passes that are no longer installed. A listener held
 * between onStart and onStop drops loyalty and reward passes reported through MainApplication.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.AsyncTaskResult;
import com.selbetia.passconnect.utils.IntentHelper;
import com.selbetia.passconnect.utils.NetHelper;
import com.selbetia.toolkit.utils.iM3Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;

public class WalletListActivity extends BaseActivity {
    /**
     * Account last opened from the list or last given a newly installed pass; onStart re-checks
     * its passes against the installed set and then clears it.
     */
    PassAccount selectedAccount;
    PassAccountArrayAdapter adapter;
    /**
     * Set to null as soon as it is dismissed, so the several dismiss paths (first-launch task,
     * non-first-launch branch, onStop) never dismiss it twice.
     */
    Dialog splashDialog = null;
    /**
     * Kept in a field so onStop removes the same listener instance that onStart added.
     */
    private MainApplication.OnConsumerPassesLoadedListener passesLoadedListener;

    /**
     * One progress dialog shared by all AsyncPassLoader instances; a new loader dismisses the
     * previous one before showing its own.
     */
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Builds that are not the wallet app never show this screen: they forward to search and
        // finish, and none of the list, adapter or listener setup below runs.
        if (BuildConfig.APP_TYPE != AppType.WALLET) {
            startActivity(new Intent(this, SearchActivity.class));
            finish();
        } else {
            setContentView(R.layout.wallet_list_activity);

            setTitle(R.string.title_wallet);

            ListView listView = (ListView) findViewById(R.id.list);

            // Inflated with the list as parent only for layout params; attachToRoot is false
            // because addFooterView does the attaching.
            TextView footerView = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, listView, false);
            footerView.setText(R.string.wallet_footer);
            footerView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_wallet, 0, 0);
            listView.addFooterView(footerView);

            adapter = new PassAccountArrayAdapter(this);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The footer row has no PassAccount behind it, so the click is ignored instead
                    // of reaching adapter.getItem with a position one past the last account.
                    if (parent.getAdapter().getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                        return;
                    }

                    selectedAccount = adapter.getItem(position);

                    List<Pass> passes = selectedAccount.passes;
                    // Two parallel string arrays carry the account's passes to the strip list,
                    // index i of each describing the same pass; an account with 3 passes yields
                    // two arrays of length 3.
                    String[] passSerialnumbers = new String[passes.size()];
                    String[] passTypeIdentifiers = new String[passes.size()];
                    for (int i = 0; i < passes.size(); i++) {
                        Pass pass = passes.get(i);
                        passSerialnumbers[i] = pass.getSerialNumber();
                        passTypeIdentifiers[i] = pass.getPassTypeIdentifier();
                    }

                    Intent intent = new Intent(WalletListActivity.this, WalletStripListActivity.class);
                    intent.putExtra("pass_serialnumber_list", passSerialnumbers);
                    intent.putExtra("pass_type_identifier_list", passTypeIdentifiers);
                    startActivity(intent);
                }
            });

            // Not cancelable, so the back key cannot remove it while passes are loading; it stays
            // up until the load and any first-launch history lookup finish.
            splashDialog = new Dialog(WalletListActivity.this, R.style.dialog_splash_screen);
            splashDialog.setCancelable(false);
            splashDialog.setContentView(R.layout.splash_screen_dialog);
            splashDialog.show();

            new AsyncTask<Void, Void, List<Pass>>() {
                protected List<Pass> doInBackground(Void... params) {
                    List<Pass> passes = new ArrayList<>();

                    // listFiles returns null when the directory is missing or unreadable, leaving
                    // the list empty; files for which loadInstalled returns null are skipped.
                    File[] files = Pass.getPassesDirectory(WalletListActivity.this).listFiles();
                    if (files != null) {
                        for (File file : files) {
                            Pass pass = Pass.loadInstalled(file);
                            if (pass != null) {
                                passes.add(pass);
                            }
                        }
                    }

                    return passes;
                }

                protected void onPostExecute(final List<Pass> passes) {
                    // Runs here rather than in doInBackground because addPassToAccount changes the
                    // adapter, which must happen on the UI thread.
                    for (Pass pass : passes) {
                        addPassToAccount(pass);
                    }

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(WalletListActivity.this);
                    // Defaults to true, so a fresh install counts as a first launch until the
                    // history lookup below finishes and clears the flag.
                    final boolean firstLaunch = pref.getBoolean("first_launch", true);

                    // We may need to check the history for a pending pass URI
                    if (firstLaunch) {
                        // Looks for the newest qualifying pass link visited in the last 15 minutes
                        // across both history providers, returning null when none matches.
                        new AsyncTask<Void, Void, String>() {
                            protected String doInBackground(Void... params) {
                                // The platform bookmarks provider and a second browser provider
                                // are queried the same way; a provider that returns a null cursor
                                // is simply skipped.
                                Uri[] uris = new Uri[]{
                                        Browser.BOOKMARKS_URI,
                                        Uri.parse("content://com.android.chrome.browser/bookmarks")
                                };

                                String[] projection = new String[]{
                                        Browser.BookmarkColumns.DATE,
                                        Browser.BookmarkColumns.URL
                                };

                                // Cutoff is now minus 15 * 60 * 1000 = 900000 ms; with the
                                // selection below only history rows (bookmark=0) visited at or
                                // after that time are returned.
                                String[] args = new String[]{
                                        Long.toString(new Date().getTime() - 15 * 60 * 1000)
                                };

                                String latestUrl = null;
                                long latestDate = 0;

                                for (Uri uri : uris) {
                                    Cursor cursor = getContentResolver().query(uri, projection, "bookmark=0 AND date>=?", args, null);
                                    if (cursor != null) {
                                        while (cursor.moveToNext()) {
                                            String url = cursor.getString(cursor.getColumnIndex(Browser.BookmarkColumns.URL));
                                            // The URL must be on a wallet host and carry a
                                            // download or create path, e.g. the wallet URL
                                            // followed by "/download/abc" qualifies while the same
                                            // host with "/about" does not.
                                            if ((url.contains("walletshop.example/") || url.startsWith(IntentHelper.getWalletUrl() + "/")) && (url.contains("/download/") || url.contains("/create/"))) {
                                                long date = cursor.getLong(cursor.getColumnIndex(Browser.BookmarkColumns.DATE));
                                                // Strictly greater, so among rows with equal dates
                                                // the first one read is kept.
                                                if (date > latestDate) {
                                                    latestDate = date;
                                                    latestUrl = url;
                                                }
                                            }
                                        }
                                        cursor.close();
                                    }
                                }

                                return latestUrl;
                            }

                            @Override
                            protected void onPostExecute(String lastPassUri) {
                                // The splash is dismissed only here on a first launch, so it
                                // covers the history lookup as well as the initial pass load.
                                if (splashDialog != null) {
                                    splashDialog.dismiss();
                                    splashDialog = null;
                                }

                                // The found link is loaded as if scanned, so a response that is
                                // not a pass produces the non-pass dialog, which offers a retry.
                                if (lastPassUri != null) {
                                    iM3Logger.debug("Found history URL: " + lastPassUri);
                                    Uri uri = Uri.parse(lastPassUri);
                                    new AsyncPassLoader(uri, true).execute();
                                } else if (!isFinishing()) {
                                    Intent intent;
                                    if (PassMarketConsumerAPI.isAuthenticated()) {
                                        intent = new Intent(WalletListActivity.this, LoyaltyListActivity.class);
                                    } else {
                                        intent = new Intent(WalletListActivity.this, SearchActivity.class);
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                                // Cleared in either branch, so the history lookup runs only on
                                // launches where it has not yet completed.
                                pref.edit().putBoolean("first_launch", false).apply();
                            }
                        }.execute();
                    } else {
                        // Not a first launch: no history lookup, so the splash can go as soon as
                        // the rows are built.
                        if (splashDialog != null) {
                            splashDialog.dismiss();
                            splashDialog = null;
                        }
                    }


                    // Beacon work is skipped entirely when the wallet holds no passes.
                    if (passes.size() > 0) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                for (Pass pass : passes) {
                                    // Each pass is registered only while the application reports
                                    // it is not running; scanning is started either way.
                                    if (!MainApplication.getInstance().isRunning()) {
                                        MainApplication.getInstance().registerPass(pass);
                                    }
                                }
                                MainApplication.getInstance().startBeaconScanning();
                                return null;
                            }
                        }.execute();
                    }

                    // Extras naming one pass open it directly in WalletPassActivity, on top of
                    // this list.
                    String serialNumber = getIntent().getStringExtra("pass_serialnumber");
                    String typeIdentifier = getIntent().getStringExtra("pass_type_identifier");
                    if (serialNumber != null && typeIdentifier != null) {
                        openPass(typeIdentifier, serialNumber);
                    }

                    // A VIEW intent has its data URI loaded; otherwise an empty wallet opened from
                    // the launcher after the first launch redirects to loyalty list or search and
                    // finishes.
                    if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                        new AsyncPassLoader(getIntent()).execute();
                    } else if (passes.size() == 0 && !firstLaunch && getIntent().getBooleanExtra("from_launcher", false)) {
                        Intent i;
                        if (PassMarketConsumerAPI.isAuthenticated()) {
                            i = new Intent(WalletListActivity.this, LoyaltyListActivity.class);
                        } else {
                            i = new Intent(WalletListActivity.this, SearchActivity.class);
                        }
                        startActivity(i);
                        finish();
                    }
                }
            }.execute();

            passesLoadedListener = new MainApplication.OnConsumerPassesLoadedListener() {

                @Override
                public void onNoConsumerPasses() {
                    //No passes
                }

                @Override
                public void onConsumerPassesLoaded(PMConsumerPass[] pmConsumerPasses) {
                    // Only loyalty and reward passes are matched, by comparing each installed
                    // pass's serial number with the reported pass id.
                    for (PMConsumerPass pmPass : pmConsumerPasses) {
                        if (pmPass.getPassTemplateType() == PMTypes.PassType.LOYALTY || pmPass.getPassTemplateType() == PMTypes.PassType.REWARD) {
                            // At most one matching pass is removed per account because of the
                            // break below, but every account is searched.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                PassAccount account = adapter.getItem(i);
                                Iterator<Pass> it = account.passes.iterator();
                                while (it.hasNext()) {
                                    Pass p = it.next();
                                    if (p.getSerialNumber().equals(pmPass.getPassId())) {
                                        if (p.isInstalled()) {
                                            // Uninstalled from storage first when still installed,
                                            // then taken out of the row's list in memory.
                                            p.uninstall(WalletListActivity.this);
                                        }
                                        it.remove();
                                        // When an account empties it is removed and i is stepped
                                        // back, e.g. removing index 2 of 4 shifts the former index
                                        // 3 into 2, which the loop then checks.
                                        if (account.passes.size() == 0) {
                                            adapter.remove(account);
                                            // The next account moves into this index.
                                            i--;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // A single refresh after all removals, since changing account.passes alone
                    // does not notify the adapter.
                    adapter.notifyDataSetChanged();
                }
            };
        }// end else
    }

    /**
     * Groups by exact, case-sensitive organization name: the pass joins the first account with an
     * equal name, otherwise a new account is created that takes its logo from this pass.
     * adapter.add refreshes the list itself, while appending to an existing account's list does
     * not, hence the explicit notify. The account is returned so callers can remember it as
     * selectedAccount.
     */
    final PassAccount addPassToAccount(Pass pass) {
        PassAccount account = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            PassAccount candidate = adapter.getItem(i);
            if (candidate.accountName.equals(pass.getOrganizationName())) {
                candidate.passes.add(pass);
                account = candidate;
                break;
            }
        }
        if (account == null) {
            account = new PassAccount(pass.getLogo(this), pass.getOrganizationName());
            account.passes.add(pass);
            adapter.add(account);
        } else {
            adapter.notifyDataSetChanged();
        }
        return account;
    }

    /**
     * Handles the same pass extras and VIEW action as onCreate when a running instance receives a
     * new intent; it reads the parameter because getIntent still returns the old intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String serialNumber = intent.getStringExtra("pass_serialnumber");
        String typeIdentifier = intent.getStringExtra("pass_type_identifier");
        if (serialNumber != null && typeIdentifier != null) {
            openPass(typeIdentifier, serialNumber);
        }

        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
            new AsyncPassLoader(intent).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is active only while the activity is visible and is removed again in
        // onStop.
        MainApplication.getInstance().addConsumerPassesListener(passesLoadedListener);
        // Drop passes of the last opened account that are no longer installed
        if (selectedAccount != null) {
            // Each pass is looked up fresh by serial number and type identifier; it is dropped
            // when the lookup fails or reports it is no longer installed, and an emptied account
            // leaves the list.
            Iterator<Pass> it = selectedAccount.passes.iterator();
            while (it.hasNext()) {
                Pass oldPass = it.next();
                Pass updatedPass = Pass.getInstalledPass(this, oldPass.getSerialNumber(), oldPass.getPassTypeIdentifier());
                if (updatedPass == null || !updatedPass.isInstalled()) {
                    it.remove();
                    if (selectedAccount.passes.size() == 0) {
                        adapter.remove(selectedAccount);
                    }
                }
            }
            adapter.notifyDataSetChanged();
            // Cleared so a later onStart without a new selection does not prune again.
            selectedAccount = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A splash still showing when the activity stops is dismissed here and marked done.
        if (splashDialog != null) {
            splashDialog.dismiss();
            splashDialog = null;
        }
        MainApplication.getInstance().removeConsumerPassesListener(passesLoadedListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A loader may still be running when the activity is destroyed, so its progress dialog is
        // dismissed here.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu (holding the scan action) is shown only on devices with a camera; returning
        // false leaves no menu.
        boolean showMenu = false;

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            getMenuInflater().inflate(R.menu.main_activity, menu);
            showMenu = true;
        }

        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        if (item.getItemId() == R.id.action_scan) {
            // Started with request code 1; onActivityResult does not check the code, only
            // RESULT_OK and the "scan_result" extra.
            startActivityForResult(new Intent(this, ScanActivity.class), 1);
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String rawData = data.getStringExtra("scan_result");
            if (rawData != null) {
                ActionBar actionBar = getSupportActionBar();
                actionBar.hide();
                actionBar.show();

                // The scanned text is treated as a URI and marked as scan-triggered, so a non-pass
                // result shows the non-pass dialog.
                new AsyncPassLoader(Uri.parse(rawData), true).execute();
            }
        }
    }

    /**
     * One list row: the logo and name are fixed from the first pass that created the account,
     * while passes changes as passes are added or removed.
     */
    static class PassAccount {
        public final Bitmap logo;
        public final String accountName;
        public List<Pass> passes;

        public PassAccount(Bitmap logo, String accountName) {
            this.logo = logo;
            this.accountName = accountName;
            this.passes = new ArrayList<>();
        }
    }

    static class PassAccountArrayAdapter extends ArrayAdapter<PassAccount> {
        public PassAccountArrayAdapter(Context context) {
            // Resource id 0 because getView inflates its own row layout instead of relying on
            // ArrayAdapter's default text view.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A new row gets its child views looked up once and stored as the tag; recycled rows
            // reuse the stored holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_account_list_item, parent, false);
                holder = new ViewHolder(
                        convertView.findViewById(R.id.img_logo),
                        convertView.findViewById(R.id.text_account),
                        convertView.findViewById(R.id.text_subtitle));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PassAccount account = getItem(position);

            holder.logoView.setImageBitmap(account.logo);
            holder.accountView.setText(account.accountName);
            // The count picks the plural form and is also the format argument, so 1 pass and 3
            // passes use different strings.
            holder.subtitleView.setText(getContext().getResources().getQuantityString(R.plurals.wallet_passes, account.passes.size(), account.passes.size()));

            return convertView;
        }

        private static class ViewHolder {
            final ImageView logoView;
            final TextView accountView;
            final TextView subtitleView;

            public ViewHolder(ImageView logoView, TextView accountView, TextView subtitleView) {
                this.logoView = logoView;
                this.accountView = accountView;
                this.subtitleView = subtitleView;
            }
        }
    }

    private void showPass(Pass pass) {
        openPass(pass.getPassTypeIdentifier(), pass.getSerialNumber());
    }

    /**
     * Shared by direct openings from intent extras and by showPass after an install or an
     * already-installed match.
     */
    final void openPass(String typeIdentifier, String serialNumber) {
        Intent intent = new Intent(this, WalletPassActivity.class);
        intent.putExtra("pass_serialnumber", serialNumber);
        intent.putExtra("pass_type_identifier", typeIdentifier);
        startActivity(intent);
    }

    /**
     * Loads a pass from a URI in the background and installs it on success. Each instance runs
     * once; the retry buttons start a new loader for the same URI with triggeredByScan false.
     */
    class AsyncPassLoader extends AsyncTask<Void, Void, AsyncTaskResult<Pass>> {
        final Uri uri;
        final boolean triggeredByScan;

        public AsyncPassLoader(Intent intent) {
            // Intent data may be null, in which case doInBackground finds no scheme and reports
            // error code 1.
            this.uri = intent.getData();
            this.triggeredByScan = intent.getBooleanExtra("triggered_by_scan", false);
        }

        public AsyncPassLoader(Uri uri, boolean triggeredByScan) {
            this.uri = uri;
            this.triggeredByScan = triggeredByScan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Dismiss any existing progress dialog before creating a new one
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Don't show the progress dialog for passes we've already installed
            if (uri != null && uri.getScheme() != null && (uri.getScheme().toLowerCase(Locale.US).equals("passmarket") || (uri.getAuthority() != null && (uri.getAuthority().toLowerCase(Locale.US).contains("walletshop.example") || uri.toString().startsWith(IntentHelper.getWalletUrl()))))) {
                // The pass id comes from the passId query parameter, else from the path segment
                // after /download/, e.g. "/p/download/abc123/x" gives "abc123".
                String passId = uri.getQueryParameter("passId");
                if (passId == null && uri.getPath() != null) {
                    Matcher matcher = Pattern.compile(".*?/download/([^/]*).*?").matcher(uri.getPath());
                    if (matcher.matches()) {
                        passId = matcher.group(1);
                    }
                }

                if (passId != null && Pass.isPassInstalled(WalletListActivity.this, passId)) {
                    showPass(Pass.findPass(WalletListActivity.this, passId));
                    cancel(true);
                    return;
                }
            }

            // Reached for every URI that did not match an installed pass, including non-wallet
            // links, content and file URIs.
            progressDialog = PMProgressDialog.showProgress(WalletListActivity.this);
        }

        protected AsyncTaskResult<Pass> doInBackground(Void... params) {
            Pass pass = null;
            AsyncTaskResult<Pass> result = null;

            // http, https and passmarket URIs are downloaded, content URIs are read through the
            // resolver and file URIs from disk; any other or missing scheme leaves pass null and
            // yields code 1.
            if (uri != null && uri.getScheme() != null) {
                if (uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https") || uri.getScheme().equalsIgnoreCase("passmarket")) {
                    Uri webifiedUri = uri;
                    String consumerId = null;

                    // A passmarket URI is rewritten to a web URL: the template URL when
                    // passTemplateId is non-empty, else the pass URL; consumerId is kept for
                    // building the download URI.
                    if (webifiedUri.getScheme().equalsIgnoreCase("passmarket")) {
                        String passId = webifiedUri.getQueryParameter("passId");
                        String passTemplateId = webifiedUri.getQueryParameter("passTemplateId");
                        consumerId = webifiedUri.getQueryParameter("consumerId");

                        if (!TextUtils.isEmpty(passTemplateId)) {
                            webifiedUri = Uri.parse(IntentHelper.getPassTemplateUrl(passTemplateId, passId));
                        } else {
                            webifiedUri = Uri.parse(IntentHelper.getPassUrl(passId));
                        }
                    }

                    // Passes hosted on our own domains get a download URI built for them
                    String host = webifiedUri.getAuthority().toLowerCase(Locale.US);
                    // Suffix match on the host, so subdomains of these hosts also get a download
                    // URI built for them.
                    if (host.endsWith("walletshop.example") || host.endsWith("cardlink.example") || webifiedUri.toString().startsWith(IntentHelper.getWalletUrl())) {
                        webifiedUri = IntentHelper.getDownloadUri(WalletListActivity.this, webifiedUri, consumerId);
                    }

                    try {
                        HttpResponse response = NetHelper.executeGet(null, null, webifiedUri.toString());
                        if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
                            InputStream is = response.getEntity().getContent();
                            pass = Pass.fromStream(WalletListActivity.this, is);
                            response.getEntity().consumeContent();
                            is.close();

                            // A 200 response whose body is not a readable pass gives code 2 when
                            // scanned and code 1 otherwise.
                            if (pass == null) {
                                if (triggeredByScan) {
                                    result = new AsyncTaskResult<Pass>(2);
                                } else {
                                    result = new AsyncTaskResult<Pass>(1);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure while fetching or reading gives code 0, the download-problem
                        // dialog with a retry button.
                        result = new AsyncTaskResult<Pass>(0);
                    }

                    // The remaining case is a non-200 response with no pass read: code 2 when
                    // scanned, code 0 otherwise.
                    if (pass == null && result == null) {
                        if (triggeredByScan) {
                            result = new AsyncTaskResult<Pass>(2);
                        } else {
                            result = new AsyncTaskResult<Pass>(0);
                        }
                    }
                } else if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_CONTENT)) {
                    try {
                        pass = Pass.fromStream(WalletListActivity.this, getContentResolver().openInputStream(uri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if (uri.getScheme().equalsIgnoreCase(ContentResolver.SCHEME_FILE)) {
                    pass = Pass.fromFile(WalletListActivity.this, new File(uri.getPath()));
                }
            }

            // Every source has its signature checked; a failing signature gives code 1, and no
            // pass with no earlier code also gives code 1.
            if (pass != null) {
                iM3Logger.debug("Checking signature");
                if (pass.verifySignature(WalletListActivity.this)) {
                    result = new AsyncTaskResult<Pass>(pass);
                } else {
                    result = new AsyncTaskResult<Pass>(1);
                }
            } else if (result == null) {
                result = new AsyncTaskResult<Pass>(1);
            }

            return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<Pass> result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            if (result.getResult() != null) {
                Pass pass = result.getResult();

                // Install the pass
                if (pass.install(WalletListActivity.this)) {
                    iM3Logger.info("Pass installed successfully");

                    // Passes with a web service register with their server; others are
                    // unregistered so no earlier registration lingers.
                    if (pass.hasWebService()) {
                        iM3Logger.info("Registering with server");
                        pass.registerWithServer();
                    } else {
                        iM3Logger.info("Ensuring pass isn't registered");
                        pass.unregisterFromServer();
                    }

                    if (pass.hasRelevanceInfo()) {
                        iM3Logger.info("Registering relevance info");
                        MainApplication.getInstance().registerPass(pass);
                    }

                    pass.setState(pass.getState());

                    // Remembered so that returning from the pass screen triggers the onStart check
                    // of this account's passes.
                    selectedAccount = addPassToAccount(pass);
                    showPass(pass);

                    Toast.makeText(WalletListActivity.this, getString(R.string.wallet_pass_installed_toast), Toast.LENGTH_SHORT).show();
                } else {
                    iM3Logger.info("Pass install failed");
                }
            } else if (result.getErrorCode() == 1) {
                new AlertDialog.Builder(WalletListActivity.this).setMessage(R.string.wallet_problem_opening_pass).setNeutralButton(android.R.string.ok, null).create().show();
            } else if (result.getErrorCode() == 2) {
                new AlertDialog.Builder(WalletListActivity.this)
                        .setMessage(R.string.wallet_problem_non_pass_url)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncPassLoader(uri, false).execute();
                            }
                        }).create().show();
            } else if (result.getErrorCode() == 0) {
                AlertDialog dialog = new AlertDialog.Builder(WalletListActivity.this)
                        .setMessage(R.string.wallet_problem_downloading_pass)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new AsyncPassLoader(uri, false).execute();
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }
}
