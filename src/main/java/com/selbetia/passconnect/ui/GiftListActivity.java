/*
 * Lists gift card passes and drives adding one. The add menu item opens SelectStoreActivity,
 * limited to stores with a gift template. The chosen account comes back in onActivityResult, and
 * its gift template is fetched while a progress dialog shows. On success the template response
 * goes to GiftAddActivity; any other status shows a connection error dialog.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMGiftPassTemplateResponse;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetGiftPassTemplateCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;

/**
 * List of gift card passes. Adding a card picks a store that sells gift cards and fetches its gift
 * template for GiftAddActivity.
 */
public class GiftListActivity extends BasePassListActivity {

    /**
     * Set when the template request starts and dismissed in its callback, which reaches this field
     * through the activity that workerFragment holds at that time.
     */
    PMProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_gift_cards);
    }

    @Override
    protected PMTypes.PassType getPassType() {
        return PMTypes.PassType.GIFT;
    }

    @Override
    protected View createFooterView(ListView listView) {
        // Inflated with attachToRoot false: listView only supplies layout parameters, and the
        // caller decides where the footer goes.
        TextView footer = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, listView, false);
        footer.setText(R.string.gift_list_footer);
        // The arguments are left, top, right and bottom, so the gift drawable sits above the
        // footer text; 0 means no drawable.
        footer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_gift, 0, 0);
        return footer;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gift_list_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            Intent intent = new Intent(this, SelectStoreActivity.class);
            // Request code 1 is the value onActivityResult checks for, so the two must stay equal.
            intent.putExtra("search_request", new PMSearchRequest().setHasGiftTemplate(true));
            startActivityForResult(intent, 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or any other request code does nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The store picker returns the chosen store as a Parcelable under the "account" extra;
            // its account id selects the template.
            PMAccount account = data.getParcelableExtra("account");
            progressDialog = PMProgressDialog.showProgress(this);
            PassMarketConsumerAPI.getGiftPassTemplate(account.getAccountId(), new GetGiftPassTemplateCallback() {
                @Override
                public void onCompleted(PMGiftPassTemplateResponse response, HttpStatusCode statusCode) {
                    // The callback finds the activity through workerFragment instead of using the
                    // enclosing instance. If the activity was recreated while the request ran, the
                    // dialog is dismissed and the next screen is started on the current instance.
                    GiftListActivity activity = (GiftListActivity) workerFragment.getActivity();
                    activity.progressDialog.dismiss();
                    // Every status other than OK, including server errors, leads to the same
                    // generic connection error.
                    if (statusCode == HttpStatusCode.OK) {
                        Intent intent = new Intent(activity, GiftAddActivity.class);
                        intent.putExtra("gift_response", response);
                        activity.startActivity(intent);
                    } else {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.common_error_connection_title)
                                .setMessage(R.string.common_error_connection_message)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                }
            });
        }
    }
}
