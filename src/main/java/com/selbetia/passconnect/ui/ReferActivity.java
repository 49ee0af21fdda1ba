/*
 * Lets a signed-in loyalty user share a referral link for their loyalty pass and see how many
 * invites were accepted or became active. onCreate and onStart both send an unauthenticated user
 * to LoginActivity, and onCreate closes the screen when no loyalty pass is stored. Referral links
 * are cached per pass ID as a JSON map in the default preferences, so the share button asks the
 * server only while no link is cached for that pass. onStart asks for referral info on every
 * start; progressDialog is shared by both requests and decides whether a late share reply is still
 * handled.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetReferralInfoCallback;
import com.selbetia.passconnect.api.callbacks.GetReferralLinkCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMReferralInfo;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.toolkit.utils.iM3IntentHelper;

import java.util.HashMap;
import java.util.Map;

public class ReferActivity extends BaseActivity {

  static final Gson gson = new Gson();

  SharedPreferences preferences;
  PMConsumerPass pass;
  ProgressDialog progressDialog;
  /**
   * Pass ID to referral link, loaded from and written back to the "refer_links" preference;
   * non-null once onCreate reaches the layout.
   */
  Map<String, String> referLinks;

  TextView acceptedInvitesView;
  TextView activeInvitesView;

  /**
   * Set once a referral-info reply succeeds, so later starts refresh the counts without a progress
   * dialog.
   */
  boolean infoLoaded = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without a session nothing here can load, so the user is sent to login with this activity's
    // component name attached and this screen closes.
    if (!PassMarketConsumerAPI.isAuthenticated()) {
      Intent intent = new Intent(this, LoginActivity.class);
      intent.putExtra("activity_component_name", new ComponentName(this, ReferActivity.class));
      startActivity(intent);
      finish();
      return;
    }

    preferences = PreferenceManager.getDefaultSharedPreferences(this);

    // load up the loyalty pass from preferences
    if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
      String loyaltyPassJson = preferences.getString("loyalty_pass", null);
      if (loyaltyPassJson != null)
        pass = gson.fromJson(loyaltyPassJson, PMConsumerPass.class);
    }

    if (pass == null) {
      finish();
      return;
    }

    // load cached refer links
    String referLinksJson = preferences.getString("refer_links", null);
    // A missing entry, or JSON that parses to null, leaves an empty map, so the lookups and puts
    // below never meet a null map.
    if (referLinksJson != null)
      referLinks = gson.fromJson(referLinksJson, new TypeToken<Map<String, String>>() {
      }.getType());

    if (referLinks == null)
      referLinks = new HashMap<String, String>();

    setContentView(R.layout.refer_activity);
    setTitle(R.string.title_refer);

    // show refer footer
    TextView messageView = (TextView)findViewById(R.id.text_message);
    messageView.setText(R.string.refer_footer);
    messageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_refer, 0, 0);

    // store views that are updated in onStart (loaded by server)
    acceptedInvitesView = (TextView)findViewById(R.id.text_accepted_invites);
    activeInvitesView = (TextView)findViewById(R.id.text_active_invites);

    // share link click handler
    View button = findViewById(R.id.btn_refer_a_friend);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A cached link is shared at once; otherwise one is fetched behind a progress dialog.
        String referLink = referLinks.get(pass.getPassId());
        if (referLink != null)
          shareLink(referLink);
        else {
          // show progress dialog while loading referral link
          progressDialog = PMProgressDialog.showProgress(ReferActivity.this);
          PassMarketConsumerAPI.getReferralLink(pass.getPassId(), new GetReferralLinkCallback() {
            @Override
            public void onCompleted(String referralLink, PMStatus status) {
              // if progress dialog is still showing, hide it and go
              if( (progressDialog != null ) && progressDialog.isShowing() ) {
                progressDialog.dismiss();
                progressDialog = null;

                // if okay, cache and share, else show error
                if (status.getStatusCode() == HttpStatusCode.OK) {
                  referLinks.put(pass.getPassId(), referralLink);
                  // apply() writes the updated map in the background; the in-memory map is already
                  // current for the next click.
                  preferences.edit().putString("refer_links", gson.toJson(referLinks)).apply();

                  shareLink(referralLink);
                } else {
                  new AlertDialog.Builder(ReferActivity.this)
                          .setTitle(R.string.common_error_connection_title).setMessage(R.string.common_error_connection_message).setPositiveButton(android.R.string.ok, null).show();
                }
              }
            }
          });
        }
      }
    });
  }

  final void shareLink(String referralLink) {
    startActivity(iM3IntentHelper.createShareIntent(
            referralLink,
            pass.getDescription(),
            getString(R.string.refer_share_title)));
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Checked again on each start, so a session that has ended by the time the screen returns
    // sends the user to login.
    if (!PassMarketConsumerAPI.isAuthenticated()) {
      Intent intent = new Intent(this, LoginActivity.class);
      intent.putExtra("activity_component_name", new ComponentName(this, ReferActivity.class));
      startActivity(intent);
      finish();
      return;
    }

    // query for invite stats, showing progress only if not already loaded or loading
    if (!infoLoaded && progressDialog == null)
      progressDialog = PMProgressDialog.showProgress(this);

    PassMarketConsumerAPI.getReferralInfo(pass.getPassId(), new GetReferralInfoCallback() {
      @Override
      public void onCompleted(PMReferralInfo referralInfo, PMStatus status) {
        // hide progress dialog if showing
        if( (progressDialog != null ) && progressDialog.isShowing() ) {
          progressDialog.dismiss();
          progressDialog = null;
        }

        // show / hide types of referrals based on server response, and update
        // the referral counts
        if (status.getStatusCode() == HttpStatusCode.OK) {
          infoLoaded = true;
          int showHide = referralInfo.isJoinReferralEnabled() ? View.VISIBLE : View.GONE;
          findViewById(R.id.layout_accepted_invites).setVisibility(showHide);
          findViewById(R.id.text_accepted_invites_title).setVisibility(showHide);
          findViewById(R.id.text_accepted_invites_instructions).setVisibility(showHide);
          showHide = referralInfo.isTransactionReferralEnabled() ? View.VISIBLE : View.GONE;
          findViewById(R.id.layout_active_invites).setVisibility(showHide);
          findViewById(R.id.text_active_invites_title).setVisibility(showHide);
          findViewById(R.id.text_active_invites_instructions).setVisibility(showHide);

          String acceptedInvitesText = String.valueOf(referralInfo.getReferralJoinCount());
          String activeInvitesText = String.valueOf(referralInfo.getReferralTransactionCount());
          // With a maximum, counts read as count/max, e.g. 3 and 10 give "3/10"; above 5
          // characters the slash is followed by a line break, so 120 of 1000 shows "120/" over
          // "1000".
          if (referralInfo.getReferralMaxAllowed() != null) {
            acceptedInvitesText = acceptedInvitesText + "/" + referralInfo.getReferralMaxAllowed();
            activeInvitesText = activeInvitesText + "/" + referralInfo.getReferralMaxAllowed();
          }

          // allow text to be split across lines if needed
          if (acceptedInvitesText.length() > 5)
            acceptedInvitesText = acceptedInvitesText.replace("/", "/\n");
          if (activeInvitesText.length() > 5)
            activeInvitesText = activeInvitesText.replace("/", "/\n");

          acceptedInvitesView.setText(acceptedInvitesText);
          activeInvitesView.setText(activeInvitesText);
        } else if (!isFinishing()) {
          new AlertDialog.Builder(ReferActivity.this)
                  .setTitle(R.string.common_error_connection_title).setMessage(R.string.common_error_connection_message)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      finish();
                    }
                  }).setCancelable(false).show();
        }
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Clears a dialog from either pending request; the share callback then finds no showing dialog
    // and drops its result.
    if( (progressDialog != null) && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }
}
