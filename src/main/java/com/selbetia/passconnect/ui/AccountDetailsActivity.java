/*
 * Shows one account's details (logo, address, call, directions, website and menu buttons, plus a
 * list of its usable pass templates) and lets the user favorite the account or turn a template
 * into a pass. The account arrives in the "account" extra, at creation or through onNewIntent, and
 * showAccount redraws everything from it. Menus fetched from the API are cached until a different
 * account arrives. Actions that need login start LoginActivity for a result and resume in
 * onActivityResult. The favorite flag comes in through the intent and goes back as the result on
 * back press.
 */
package com.selbetia.passconnect.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.CreatePassCallback;
import com.selbetia.passconnect.api.callbacks.FavoriteAccountCallback;
import com.selbetia.passconnect.api.callbacks.GetMenuCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.api.domainobjects.PMMenu;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.toolkit.utils.iM3IntentHelper;
import com.selbetia.toolkit.utils.iM3MapHelper;
import com.selbetia.toolkit.utils.iM3StringFormatter;
import com.nostra13.universalimageloader.core.ImageLoader;

public class AccountDetailsActivity extends BaseActivity {

	/**
	 * The current account; it is kept when a later intent has no "account" extra.
	 */
	PMAccount account;

	/**
	 * Drives the favorite action icon and is handed back to the caller in onBackPressed.
	 */
	boolean favorite;

	/**
	 * Null until a menu fetch succeeds for the current account, and cleared again when the account
	 * changes.
	 */
	PMMenu[] menus;
	/**
	 * Set only when the menu response asks for attribution.
	 */
	String attributionUrl;

	/**
	 * Used by both the menu fetch and the favorite toggle, and set to null once dismissed so
	 * onDestroy does not dismiss it twice.
	 */
	ProgressDialog progressDialog;

	/**
	 * Kept so the favorite callback can swap the action icon.
	 */
	Menu menu;
	SearchTemplateArrayAdapter adapter;

	/**
	 * Refreshes the template rows when consumer passes finish loading; it is registered only
	 * between onResume and onPause.
	 */
	private MainApplication.OnConsumerPassesLoadedListener consumerPassesListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.account_details_activity);
		this.setTitle(R.string.title_store);

		adapter = new SearchTemplateArrayAdapter(this, new SearchTemplateArrayAdapter.OnUseNowClickListener() {
			@Override
			public void onUseNowClick(PMSearchPassTemplate template) {
				useTemplate(template);
			}
		});

		// If no account is available, showAccount finishes the activity.
		showAccount(getIntent());

		consumerPassesListener = new MainApplication.OnConsumerPassesLoadedListener() {
			@Override
			public void onConsumerPassesLoaded(PMConsumerPass[] passes) {
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onNoConsumerPasses() {
			}
		};
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		showAccount(intent);
	}
	
	private void showAccount(Intent intent) {
		// A new intent without an account keeps the current one on screen.
		PMAccount extraAccount = intent.getParcelableExtra("account");
		if(extraAccount != null) {
			account = extraAccount;
			// The menus fetched were the previous account's
			menus = null;
			attributionUrl = null;
		}
		
		// Without this extra, the previous favorite value stands.
		if(intent.hasExtra("is_favorite")) {
			favorite = intent.getBooleanExtra("is_favorite", false);
		}
		
		// Reached only when neither this intent nor an earlier one supplied an account.
		if(account == null) {
			finish();
			return;
		}

		ImageView logoView = (ImageView) findViewById(R.id.img_logo);
		logoView.setImageResource(R.drawable.account_default);
		if(!TextUtils.isEmpty(account.getBrandImageUrl())) {
			ImageLoader.getInstance().displayImage(account.getBrandImageUrl(), logoView);
		}
		
		TextView accountNameView = (TextView) findViewById(R.id.text_account);
		accountNameView.setText(account.getAccountName());

		TextView addressView = (TextView) findViewById(R.id.text_address);
		TextView cityStateZipView = (TextView) findViewById(R.id.text_city_state_zip);

		if(!TextUtils.isEmpty(account.getAddressLine1())) {
			addressView.setVisibility(View.VISIBLE);
			cityStateZipView.setVisibility(View.VISIBLE);
			addressView.setText(account.getAddressLine1());
			cityStateZipView.setText(iM3StringFormatter.formatCityStateZip(account.getCity(), account.getState(), account.getPostalCode()));
		} else {
			addressView.setVisibility(View.GONE);
			cityStateZipView.setVisibility(View.GONE);
		}
		
		if(!TextUtils.isEmpty(account.getPhone())) {
			Button button = (Button) findViewById(R.id.btn_call);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(iM3IntentHelper.getDialIntent(account.getPhone()));
				}
			});
		} else {
			findViewById(R.id.btn_call).setVisibility(View.GONE);
		}
		
		// The destination is built at click time as line, city, state and postal code, separated
		// by a comma and a space.
		findViewById(R.id.btn_directions).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder address = new StringBuilder();
				address.append(account.getAddressLine1());
				address.append(", ").append(account.getCity());
				address.append(", ").append(account.getState());
				address.append(", ").append(account.getPostalCode());
				startActivity(iM3MapHelper.getDirectionsIntent(address.toString()));
			}
		});
		
		if(account.isMenuEnabled()) {
			Button button = (Button) findViewById(R.id.btn_menu);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Menus cached by an earlier fetch open at once, without a new request.
					if(menus != null) {
						openMenu();
					} else {
						progressDialog = PMProgressDialog.showProgress(AccountDetailsActivity.this);
						PassMarketConsumerAPI.getMenu(
							account.getAccountId(), 
							new GetMenuCallback() {
								@Override
								public void onCompleted(boolean attribution, String url, PMMenu[] menus, PMStatus status) {
									// The dialog is checked before dismissing because it may
									// already be gone.
									if(progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
										progressDialog = null;
									}
									
									// Any status other than OK leaves menus null, so the next tap
									// fetches again.
									if(status.getStatusCode() == HttpStatusCode.OK) {
										AccountDetailsActivity.this.menus = menus;
										
										if(attribution) {
											attributionUrl = url;
										}
										
										openMenu();
									} else {
										new AlertDialog.Builder(AccountDetailsActivity.this)
										.setTitle(R.string.common_error_connection_title)
										.setMessage(R.string.common_error_connection_message)
										.setPositiveButton(android.R.string.ok, null)
										.show();
									}
								}
							});
					}
				}
			});
		} else {
			findViewById(R.id.btn_menu).setVisibility(View.GONE);
		}
		
		if(!TextUtils.isEmpty(account.getWebsite())) {
			Button button = (Button) findViewById(R.id.btn_website);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = account.getWebsite(); 
					if(!url.startsWith("http")) {
						url = "http://" + url;
					}
					startActivity(iM3IntentHelper.getBrowserIntent(url));
				}
			});
		} else {
			findViewById(R.id.btn_website).setVisibility(View.GONE);
		}

		ListView list = (ListView) findViewById(R.id.list);
		// Added once, for the first account shown
		if(list.getFooterViewsCount() == 0) {
			// The footer is added before setAdapter below, which older platform versions require.
			TextView footer = (TextView) LayoutInflater.from(this).inflate(R.layout.common_list_footer, list, false);
			footer.setText(R.string.account_details_footer);
			footer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_account, 0, 0);
			list.addFooterView(footer, null, false);
		}
		list.setAdapter(adapter);

		// Removes the previous account's templates before the current ones are added.
		adapter.clear();

		// Coupons always appear, but loyalty templates appear only when the build's app type is
		// not LOYALTY. In a loyalty build, an account with one coupon and two loyalty templates
		// therefore lists one row.
		for(PMSearchPassTemplate template : account.getTemplates()) {
			if(template.getPassTemplateType() == PMTypes.PassType.COUPON
				|| (template.getPassTemplateType() == PMTypes.PassType.LOYALTY && BuildConfig.APP_TYPE != AppType.LOYALTY)) {
				adapter.add(template);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Distance is recomputed on each resume from the last known fix; with no fix, the text
		// keeps its previous value.
		MainApplication.getInstance().whenLocationClientAvailable(new MainApplication.OnLocationClientAvailableListener() {
			@Override
			public void onLocationClientAvailable(GoogleApiClient client) {
				Location location = LocationServices.FusedLocationApi.getLastLocation(client);
				if(location != null) {
					float[] results = new float[1];
					Location.distanceBetween(
						location.getLatitude(), 
						location.getLongitude(), 
						account.getLatitude(), 
						account.getLongitude(), 
						results);
					// meters to miles
					((TextView) findViewById(R.id.text_distance)).setText(
						getString(R.string.account_details_miles_away, results[0] / 1609.34f));
				}			
			}
		});

		// Paired with the removal in onPause, so the application stops calling back into a paused
		// activity.
		MainApplication.getInstance().addConsumerPassesListener(consumerPassesListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MainApplication.getInstance().removeConsumerPassesListener(consumerPassesListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful login continues; any other result drops the pending action.
		if(resultCode == RESULT_OK) {
			// Request 1 comes from useTemplate, which reads the template back from the result
			// intent; request 2 comes from the favorite action.
			if(requestCode == 1) {
				useTemplate(data.getParcelableExtra("template"));
			} else if(requestCode == 2) {
				toggleFavorite();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Stored for toggleFavorite, whose callback changes this menu's icon.
		this.menu = menu;
		
		getMenuInflater().inflate(R.menu.account_details_activity, menu);
		
		MenuItem favoriteItem = menu.findItem(R.id.action_favorite);
		if(favorite) {
			favoriteItem.setIcon(R.drawable.ic_action_favorite);
		} else {
			favoriteItem.setIcon(R.drawable.ic_action_favorite_empty);
		}
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		
		if(item.getItemId() == R.id.action_favorite) {
			// A user who is not logged in does so first, and request code 2 makes onActivityResult
			// toggle afterwards.
			if(!PassMarketConsumerAPI.isAuthenticated()) {
				startActivityForResult(new Intent(this, LoginActivity.class), 2);
			} else {
				toggleFavorite();
			}
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}

	private void toggleFavorite() {
		progressDialog = PMProgressDialog.showProgress(this);
		// The target state is captured before the request; favorite itself changes only when the
		// callback reports success.
		final boolean nowFavorite = !favorite;
		FavoriteAccountCallback callback = new FavoriteAccountCallback() {
			@Override
			public void onCompleted(boolean succeeded, HttpStatusCode statusCode) {
				// the activity currently attached to the worker fragment; none once the user has left
				AccountDetailsActivity activity = ((AccountDetailsActivity) workerFragment.getActivity());
				if(activity == null) {
					return;
				}
				
				if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
					activity.progressDialog.dismiss();
					activity.progressDialog = null;
				}
				
				if(succeeded) {
					activity.favorite = nowFavorite;
					
					MenuItem item = activity.menu.findItem(R.id.action_favorite);
					int message;
					if(nowFavorite) {
						item.setIcon(R.drawable.ic_action_favorite);
						message = R.string.account_favorited_toast;
					} else {
						item.setIcon(R.drawable.ic_action_favorite_empty);
						message = R.string.account_unfavorited_toast;
					}
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();						
				} else {
					new AlertDialog.Builder(activity)
						.setMessage(R.string.common_error_connection_message)
						.setTitle(R.string.common_error_connection_title)
						.setPositiveButton(android.R.string.ok, null)
						.show();
				}
			}
		};
		
		// Adding or removing is chosen from nowFavorite, and the returned request is handed to
		// workerFragment.
		if(nowFavorite) {
			workerFragment.setActiveRequest(
				PassMarketConsumerAPI.favoriteAccount(
					account.getAccountId(), 
					callback));
		} else {
			workerFragment.setActiveRequest(
				PassMarketConsumerAPI.unfavoriteAccount(
					account.getAccountId(), 
					callback));
		}
	}

	/**
	 * Passes the cached menus and the attribution URL, which may be null, to MenuActivity.
	 */
	final void openMenu() {
		Intent i = new Intent(this, MenuActivity.class);
		i.putExtra("menus", menus);
		i.putExtra("attribution_url", attributionUrl);
		startActivity(i);
	}

	private void useTemplate(PMSearchPassTemplate template) {
		if(PassMarketConsumerAPI.isAuthenticated()) {
			// if they already have a pass for this loyalty template, just open it
			if(template.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
				PMConsumerPass pass = null;
				// The lookup uses passes cached by the application; if none match or none are
				// loaded yet, a new pass is requested.
				PMConsumerPass[] passes = MainApplication.getInstance().getConsumerPasses();
				if(passes != null) {
					for(PMConsumerPass p : passes) {
						if(p.getPassTemplateId().equals(template.getPassTemplateId())) {
							pass = p;
							break;
						}
					}
				}
					
				if(pass != null) {
					Intent i = new Intent(this, LoyaltyActivity.class);
					i.putExtra("pass", pass);
					startActivity(i);
					return;
				}
			}

			// This dialog is held locally rather than in progressDialog, and only the callback
			// dismisses it.
			final PMProgressDialog dialog = PMProgressDialog.showProgress(this);
			PassMarketConsumerAPI.createPass(
				template.getPassTemplateId(), 
				new CreatePassCallback() {
					@Override
					public void onCompleted(PMConsumerPass pass, HttpStatusCode statusCode) {
						if(dialog.isShowing()) {
							dialog.dismiss();
						}
						
						if(statusCode == HttpStatusCode.OK) {
							// After creation, GCM registration is requested, then the pass opens
							// in LoyaltyActivity for loyalty passes or RedeemPassActivity
							// otherwise.
							MainApplication.getInstance().registerGcm();
							
							if(pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
								Intent i = new Intent(AccountDetailsActivity.this, LoyaltyActivity.class);
								i.putExtra("pass", pass);
								startActivity(i);
							} else {
								Intent i = new Intent(AccountDetailsActivity.this, RedeemPassActivity.class);
								i.putExtra("pass", pass);
								startActivity(i);
							}
						} else if(!isFinishing()) {
							new AlertDialog.Builder(AccountDetailsActivity.this)
								.setTitle(R.string.common_error_connection_title)
								.setMessage(R.string.common_error_connection_message)
								.show();
						}
					}
				});
		} else {
			// The template travels with the login request so onActivityResult can resume it under
			// request code 1.
			Intent i = new Intent(this, LoginActivity.class);
			i.putExtra("template", template);
			startActivityForResult(i, 1);
		}
	}
	
	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		// Hands the favorite state back so the caller can update its own display.
		resultIntent.putExtra("is_favorite", favorite);
		setResult(RESULT_OK, resultIntent);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog still showing so it does not outlive the activity's window.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
