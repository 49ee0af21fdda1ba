/*
 * Shows one pass ready to be used at a counter: strip image, expiry, a code (also drawn as a QR
 * image for every pass type except coupons), back-of-card terms and, when allowed, a button that
 * redeems the pass on the server. onCreate and onNewIntent both funnel into loadPass, which fills
 * the views from the pass in the intent extra or, if a new intent carries none, from the pass
 * already held. The redeem click runs an HTTP GET off the main thread and feeds the returned
 * status into showRedeemStatus and a dialog back on the main thread. The window is marked secure
 * and forced to full brightness while this screen shows.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassField;
import com.selbetia.passconnect.common.utils.BarcodeHelper;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.toolkit.network.iM3HttpClient;
import com.selbetia.toolkit.network.iM3HttpResponse;
import com.selbetia.toolkit.network.iM3HttpResponse.iM3HttpStatus;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RedeemPassActivity extends BaseActivity {

  /**
   * Shared, default-locale formatters; DateFormat is not thread-safe, and every format call in
   * this class runs on the main thread, from loadPass and from showRedeemStatus.
   */
  private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
  private static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

  /**
   * Kept across onNewIntent, so an intent without a pass extra redisplays this pass; it stays null
   * only if no intent has carried one.
   */
  PMConsumerPass pass;
  ProgressDialog progressDialog;
  private ImageView stripImage;
  private Button redeemButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // FLAG_SECURE keeps the pass code out of screenshots and off non-secure displays.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

    setContentView(R.layout.redeem_pass_activity);

    stripImage = (ImageView)findViewById(R.id.img_strip);

    loadPass(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // reset before loading new image, and take away the terms and views the previous pass showed
    stripImage.setImageResource(R.drawable.strip_default);
    ((LinearLayout)findViewById(R.id.layout_terms)).removeAllViews();
    // Hide every view loadPass may make visible, so a pass lacking an expiry, barcode or redeem
    // option does not inherit the previous pass's views.
    for (int id : new int[] {R.id.text_expires, R.id.img_barcode, R.id.text_warning, R.id.btn_redeem, R.id.text_this_was_used_on, R.id.text_redeemed_date})
      findViewById(id).setVisibility(View.GONE);

    loadPass(intent);
  }

  private void loadPass(Intent intent) {
    // get passed pass
    PMConsumerPass extraPass = intent.getParcelableExtra("pass");

    if (extraPass != null)
      pass = extraPass;

    // No pass from this or any earlier intent leaves nothing to show, so the screen closes.
    if (pass == null) {
      finish();
      return;
    }

    setTitle(getString(R.string.title_use_template, DisplayHelper.getPassTypeName(pass.getPassTemplateType())));

    // load strip image
    ImageLoader.getInstance().displayImage(pass.getCurrentStripImageUrl(), stripImage);

    // show expires date
    TextView expiresView = (TextView)findViewById(R.id.text_expires);
    // The expiry view is only made visible here, so a pass without an expiration date leaves it
    // hidden, as the layout defines it and onNewIntent resets it.
    if (pass.getExpirationDateTime() != null) {
      expiresView.setText(getString(R.string.template_details_expires, dateFormat.format(pass.getExpirationDateTime())));
      expiresView.setVisibility(View.VISIBLE);
    }

    // show pass code
    TextView externalIdLabelView = (TextView)findViewById(R.id.text_external_id_label);
    externalIdLabelView.setText(getString(R.string.redeem_your_pass_code_is, DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));
    TextView externalIdView = (TextView)findViewById(R.id.text_external_id);

    String externalIdentifier = null;
    // In the loyalty build the code comes from the loyalty pass stored as JSON under
    // "loyalty_pass"; a missing entry, or a stored pass without an identifier, falls through to
    // this pass's own identifier.
    if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
      // for loyalty app, prefer the pass code of the loyalty pass in preferences
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      String loyaltyPassJson = sharedPreferences.getString("loyalty_pass", null);
      PMConsumerPass loyaltyPass;
      loyaltyPass =
              (loyaltyPassJson != null) ?
                      new Gson().fromJson(loyaltyPassJson, PMConsumerPass.class)
                      : null;
      if (loyaltyPass != null)
        externalIdentifier = loyaltyPass.getExternalIdentifier();
    }

    // default to using pass's external id if no loyalty
    if (externalIdentifier == null)
      externalIdentifier = pass.getExternalIdentifier();

    // if it's not a coupon, generate and set barcode image
    if (pass.getPassTemplateType() != PMTypes.PassType.COUPON) {
      ImageView barcodeView = (ImageView)findViewById(R.id.img_barcode);
      barcodeView.setVisibility(View.VISIBLE);
      // The QR image is a square as wide as the screen in pixels, for example 1080 by 1080 on a
      // 1080-pixel-wide display, and it encodes the identifier before the phone formatting below
      // is applied.
      int targetSize = this.getResources().getDisplayMetrics().widthPixels;
      barcodeView.setImageBitmap(BarcodeHelper.encode(BarcodeFormat.QR_CODE, externalIdentifier, "iso-8859-1", targetSize, targetSize));
    }

    // if it's formatted like a phone number, let's make it pretty
    if (externalIdentifier.matches("^\\d{10}$")) {
      externalIdLabelView.setText(R.string.loyalty_your_account_is_linked_to);
      externalIdentifier = externalIdentifier.replaceFirst("^(\\d{3})(\\d{3})(\\d{4})$", "($1) $2-$3");
    }
    externalIdView.setText(externalIdentifier);

    // Force backlight on when showing redeem information
    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    // Full brightness, set on this window's attributes so it applies while this screen is
    // showing.
    layoutParams.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
    getWindow().setAttributes(layoutParams);

    // show any back of card terms
    if (pass.getFields() != null) {
      LinearLayout termsLayout = (LinearLayout)findViewById(R.id.layout_terms);
      LayoutInflater inflater = LayoutInflater.from(this);
      for (PMConsumerPassField field : pass.getFields()) {
        // Only BACK fields that have a value become rows; each row is inflated against termsLayout
        // for its layout parameters and then added explicitly.
        if ((field.getPassFieldTemplateType() == PMTypes.PassFieldTemplateType.BACK) && (field.getValue() != null)) {
          View view = inflater.inflate(R.layout.common_terms_list_item, termsLayout, false);
          ((TextView)view.findViewById(R.id.text_label)).setText(field.getLabel());
          ((TextView)view.findViewById(R.id.text_value)).setText(field.getValue());
          termsLayout.addView(view);
        }
      }
    }

    redeemButton = (Button)findViewById(R.id.btn_redeem);
    TextView redeemWarning = (TextView)findViewById(R.id.text_warning);

    // trim trailing whitespace from the warning
    CharSequence warning = Html.fromHtml(String.format(Html.toHtml(new SpannedString(getText(R.string.redeem_warning))), DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())));
    // Walk back over trailing whitespace: for "Use once\n\n" (length 10) trimIndex stops at 7, the
    // final 'e', and the subsequence keeps 8 characters; an all-whitespace text ends at -1 and
    // becomes empty.
    int trimIndex = warning.length();
    while ((--trimIndex >= 0) && Character.isWhitespace(warning.charAt(trimIndex))) {
    }
    warning = warning.subSequence(0, trimIndex + 1);
    redeemWarning.setText(warning);

    // if redeem is allowed, check if we should show the button
    if (pass.getAllowRedeem()) {
      redeemWarning.setVisibility(View.VISIBLE);
      if (pass.getPassStatusType() == PMTypes.PassStatusType.NONE) {
        redeemButton.setVisibility(View.VISIBLE);
        redeemButton.setText(getString(R.string.redeem_use_pass, DisplayHelper.getPassTypeName(pass.getPassTemplateType())));
        redeemButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            progressDialog = PMProgressDialog.showProgress(view.getContext());
            new AsyncTask<Void, Void, iM3HttpStatus>() {
              @Override
              protected iM3HttpStatus doInBackground(Void... params) {
                // Runs on a background thread and only the status code leaves it; the pass ID in
                // the path selects the pass to redeem.
                String redeemUrl = PassMarketConsumerAPI.getServer().getSiteUrl() + "/pass/redeem/" + pass.getPassId();
                iM3HttpResponse response = iM3HttpClient.get(redeemUrl);
                return response.getStatusCode();
              }

              @Override
              protected void onPostExecute(iM3HttpStatus statusCode) {
                // The dialog may already be gone, since onDestroy dismisses and clears it.
                if (progressDialog != null && progressDialog.isShowing()) {
                  progressDialog.dismiss();
                  progressDialog = null;
                }

                // OK marks the pass used now and confirms it; FOUND is treated as already used and
                // also shows the used state with the current time; any other status leaves the
                // button in place so the user can try again.
                if (statusCode == iM3HttpStatus.OK) {
                  showRedeemStatus(PMTypes.PassStatusType.REDEEMED, new Date());
                  new AlertDialog.Builder(workerFragment.getActivity())
                          .setTitle(R.string.redeemed_title)
                          .setMessage(getString(R.string.redeemed_message, DisplayHelper.getPassTypeName(pass.getPassTemplateType()).toLowerCase(Locale.getDefault())))
                          .setPositiveButton(android.R.string.ok, null)
                          .show();
                } else if (statusCode == iM3HttpStatus.FOUND) {
                  showRedeemStatus(PMTypes.PassStatusType.REDEEMED, new Date());
                  new AlertDialog.Builder(workerFragment.getActivity())
                          .setTitle(R.string.redeem_already_used_title)
                          .setMessage(R.string.redeem_already_used_message)
                          .setPositiveButton(android.R.string.ok, null)
                          .show();
                } else {
                  new AlertDialog.Builder(workerFragment.getActivity())
                          .setTitle(R.string.common_error_connection_title)
                          .setMessage(R.string.common_error_connection_message)
                          .setPositiveButton(android.R.string.ok, null)
                          .show();
                }
              }
            }.execute();
          }
        });
      } else // not redeemable now, show the current status
        showRedeemStatus(pass.getPassStatusType(), pass.getRevisionDateTime());
    }
  }

  /**
   * Hides the redeem button for any status; the "used on" line and its short date-and-time appear
   * only for REDEEMED with a known date.
   */
  final void showRedeemStatus(PMTypes.PassStatusType status, Date redeemedDate) {
    redeemButton.setVisibility(View.GONE);

    if ((status == PMTypes.PassStatusType.REDEEMED) && (redeemedDate != null)) {
      TextView thisWasRedeemView = (TextView)findViewById(R.id.text_this_was_used_on);
      thisWasRedeemView.setVisibility(View.VISIBLE);
      TextView redeemedDateView = (TextView)findViewById(R.id.text_redeemed_date);
      redeemedDateView.setText(dateTimeFormat.format(redeemedDate));
      redeemedDateView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Dismiss a dialog still open from a pending redeem request so it does not outlive this
    // activity's window.
    if( (progressDialog != null) && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }
}
