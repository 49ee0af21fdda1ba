/*
 * Lists accounts found by an account search, loading pages of 20 as the user scrolls, and returns
 * the tapped account to the caller. The search request comes from the "search_request" extra or is
 * built empty, then gets the agency id for the current server and, once location is available, the
 * last known coordinates before the first page loads. loadPage changes the page on that shared
 * request and records the call as workerFragment's active request, which both blocks overlapping
 * loads and lets onDestroy cancel it. Each successful response appends to the adapter and updates
 * currentPage and totalResultCount.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMSearchAccountResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.SearchAccountCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;

public class SelectStoreActivity extends BaseActivity {


    ListView listView;
    View footerView;
    /**
     * Single request object reused for every page; loadPage only changes its page number.
     */
    PMSearchRequest request;

    AccountArrayAdapter adapter;
    /**
     * Total reported by the last successful response; it stays 0 until the first page arrives, so
     * scrolling cannot trigger a load before then.
     */
    int totalResultCount;
    /**
     * Last page loaded successfully, 0 before any; the next scroll load asks for currentPage + 1.
     */
    int currentPage;

    // Activity Methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = new ListView(this);
        setContentView(listView);

        this.setTitle(R.string.title_select_store);

        // Progress row under the list while a page loads; loadPage re-adds it and each response
        // removes it.
        footerView = LayoutInflater.from(this).inflate(R.layout.common_progress_bar_list_item, listView, false);
        listView.addFooterView(footerView);

        request = getIntent().getParcelableExtra("search_request");
        if(request == null)
            request = new PMSearchRequest();

        String agencyId = null;
        if(PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION)
            agencyId = getString(R.string.agency_id_production);
        else
            agencyId = getString(R.string.agency_id_stage);

        // An empty agency id string leaves any agency id from the incoming request in place.
        if(!TextUtils.isEmpty(agencyId))
            request.setAgencyId(agencyId);

        request.setPageSize(20).setPage(1);
        totalResultCount = 0;
        currentPage = 0;

        adapter = new AccountArrayAdapter(this, true, true);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page when nearing the end of the list
                if(visibleItemCount * 2 + firstVisibleItem > totalItemCount)
                    if(workerFragment.getActiveRequest() == null)
                        if(adapter.getCount() < totalResultCount)
                            loadPage(currentPage + 1);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // Header and footer rows have their own item view type, so taps on the progress
                // footer are ignored.
                if(adapterView.getAdapter().getItemViewType(index) != AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER){
                    Intent intent = new Intent();
                    // No header views are added, so the tapped index matches the adapter position.
                    intent.putExtra("account", adapter.getItem(index));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

        });

        // The first page waits for the location client; coordinates are added only when a last
        // location exists, otherwise the search runs without them.
        MainApplication.getInstance().whenLocationClientAvailable(new MainApplication.OnLocationClientAvailableListener() {
            @Override
            public void onLocationClientAvailable(GoogleApiClient client) {
                Location location = LocationServices.FusedLocationApi.getLastLocation(client);
                adapter.setLocation(location);
                if(location != null)
                    request.setLatitude(location.getLatitude()).setLongitude(location.getLongitude());
                loadPage(1);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(workerFragment.getActiveRequest() != null)
            workerFragment.getActiveRequest().cancel();
    }

    /**
     * Does nothing while another request is active, so a scroll or retry during a load is dropped.
     * The footer is removed and re-added as non-selectable so it sits last in the list while the
     * page loads.
     */
    final synchronized void loadPage(final int page) {
        if(workerFragment.getActiveRequest() == null){
            listView.removeFooterView(footerView);
            listView.addFooterView(footerView, null, false);
            request.setPage(page);

            workerFragment.setActiveRequest(PassMarketConsumerAPI.searchForAccounts(request, new SearchAccountCallback() {
                @Override
                public void onCompleted(PMSearchAccountResponse response, HttpStatusCode statusCode) {
                    listView.removeFooterView(footerView);

                    // On failure nothing is appended and currentPage stays as it was, so Retry
                    // asks for the same page again and Cancel closes the screen.
                    if(statusCode == HttpStatusCode.OK){
                        currentPage = page;
                        totalResultCount = response.getTotalResultCount();
                        PMAccount[] accounts = response.getResults();
                        for (PMAccount account : accounts) {
                            adapter.add(account);
                        }
                    }
                    else{
                        new AlertDialog.Builder(SelectStoreActivity.this)
                                .setTitle(R.string.common_error_connection_title)
                                .setMessage(R.string.common_error_connection_message_retry)
                                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        loadPage(page);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }

                    // Cleared after the dialog is shown but before any button tap, so a Retry tap
                    // finds no active request and loadPage proceeds.
                    workerFragment.setActiveRequest(null);
                }
            }));
        }
    }


}
