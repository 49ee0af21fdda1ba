/*
 * Shows the signed-in user's favorite accounts in a list, fetched from the consumer API for the
 * agency ID that matches the current server. loadFavorites runs on create, when a new intent
 * arrives, and when the details screen returns saying the account is no longer a favorite. Its
 * callback refills the adapter and stores the account IDs in MainApplication. Tapping an account
 * opens AccountDetailsActivity with request code 1. If the user is not authenticated on resume, or
 * the server answers unauthorized or forbidden, LoginActivity is started with this activity's
 * component name under "activity_component_name", and this screen finishes.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetFavoriteAccountsCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMAccount;

public class FavoritesActivity extends BaseActivity {

    /**
     * Spinner for the load in progress; the callback and onDestroy set it back to null once it is
     * dismissed.
     */
    ProgressDialog progressDialog;
    /**
     * Filled only by a successful load, which clears it first, so the rows always match the latest
     * OK response.
     */
    AccountArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorites_activity);
        setTitle(R.string.title_favorites);

        ListView listView = (ListView)findViewById(R.id.list);

        // Inflating with the ListView as parent but attachToRoot false gives the footer list
        // layout params, while addFooterView does the actual attaching.
        TextView listFooter = (TextView)LayoutInflater.from(FavoritesActivity.this).inflate(R.layout.common_list_footer, listView, false);
        listFooter.setText(R.string.favorites_footer);
        listFooter.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_favorites, 0, 0);
        // The footer is added before setAdapter, which older Android versions require for footer
        // views.
        listView.addFooterView(listFooter);

        adapter = new AccountArrayAdapter(this, false, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer's view type marks the row that is not an account
                if (parent.getAdapter().getItemViewType(position) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
                    // There is no header, so list positions equal adapter positions and
                    // adapter.getItem(position) is the tapped account; the footer at position n,
                    // after n accounts, is filtered out above.
                    Intent intent = new Intent(FavoritesActivity.this, AccountDetailsActivity.class);
                    intent.putExtra("account", adapter.getItem(position));
                    intent.putExtra("is_favorite", true);
                    // Request code 1 is matched in onActivityResult, which reads the same
                    // "is_favorite" extra back from the result.
                    startActivityForResult(intent, 1);
                }
            }
        });

        loadFavorites();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An existing instance that receives a new intent refetches the list instead of keeping
        // the old rows.
        loadFavorites();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result whose "is_favorite" came back false reloads; a cancelled result or one
        // still marked favorite leaves the list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            boolean isFavorite = data.getBooleanExtra("is_favorite", false);
            if (!isFavorite) {
                loadFavorites();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so returning to this screen after the session has ended also
        // sends the user to login.
        if (!PassMarketConsumerAPI.isAuthenticated()) {
            Intent intentToLaunch = new Intent(this, LoginActivity.class);
            intentToLaunch.putExtra("activity_component_name", new ComponentName(this, FavoritesActivity.class));
            startActivity(intentToLaunch);
            finish();
        }
    }

    private void loadFavorites() {
        if (PassMarketConsumerAPI.isAuthenticated()) {

            // Dismissing a dialog that is still showing before making a new one keeps repeated
            // loads, such as onCreate followed by onNewIntent, from stacking spinners.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = PMProgressDialog.showProgress(this);

            // The agency ID depends on the server: PRODUCTION uses agency_id_production, any other
            // server uses agency_id_stage.
            PassMarketConsumerAPI.getFavoriteAccounts(
                    PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage),
                    new GetFavoriteAccountsCallback() {
                        @Override
                        public void onCompleted(final PMAccount[] accounts, HttpStatusCode statusCode) {
                            // Every later step works through this activity reference, taken from
                            // workerFragment, rather than the instance that started the request.
                            FavoritesActivity activity = (FavoritesActivity) workerFragment.getActivity();

                            if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                                activity.progressDialog.dismiss();
                                activity.progressDialog = null;
                            }

                            switch (statusCode) {

                                case OK:
                                    // The ID array is index-aligned with the response: 3 accounts
                                    // give 3 rows and 3 IDs. An empty response clears the list and
                                    // stores an empty favorites array.
                                    String[] favoriteIds = new String[accounts.length];
                                    activity.adapter.clear();

                                    for (int i = 0; i < accounts.length; i++) {
                                        activity.adapter.add(accounts[i]);
                                        favoriteIds[i] = accounts[i].getAccountId();
                                    }

                                    // The stored favorites are replaced with exactly the IDs from
                                    // this response.
                                    MainApplication.getInstance().setFavorites(favoriteIds);
                                    break;

                                case UNAUTHORIZED:
                                case FORBIDDEN:
                                    // A 401 and a 403 are handled alike: the session is logged
                                    // out, login opens, and this screen closes.
                                    MainApplication.getInstance().logOut();

                                    Intent intentToLaunch = new Intent(workerFragment.getActivity(), LoginActivity.class);
                                    intentToLaunch.putExtra("activity_component_name", new ComponentName(workerFragment.getActivity(), FavoritesActivity.class));
                                    activity.startActivity(intentToLaunch);
                                    activity.finish();
                                    break;

                                default:
                                    // Any other status leaves the current rows untouched and only
                                    // shows a connection error.
                                    new AlertDialog.Builder(activity)
                                            .setTitle(R.string.common_error_connection_title)
                                            .setMessage(R.string.common_error_connection_message)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                    break;
                            }
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismissing here stops the dialog from outliving its window when the screen is destroyed
        // mid-request.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
