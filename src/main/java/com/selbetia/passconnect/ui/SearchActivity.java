/*
 * Runs a map-and-list screen that searches accounts inside the visible map region and shows each
 * result both as a list row and as a map marker. The map finishing loading and a location fix both
 * call applyInitialSearch. Whichever arrives last runs the first search: from a search URI, from a
 * chosen market area, or around the user's location. searchAccounts turns the current viewport and
 * query into a request, cancels any request held by workerFragment, and on completion fills the
 * adapter and markerAccounts and updates the paging counters, footers and floating buttons. The
 * search view's listeners and the menu callbacks share searchQuery, submittedQuery and savedQuery.
 * Whenever favorites change, every marker icon is drawn again.
 */
package com.selbetia.passconnect.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.domainobjects.PMAccount;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.passconnect.api.domainobjects.PMSearchRequest;
import com.selbetia.passconnect.constants.AppType;
import com.selbetia.passconnect.library.BuildConfig;
import com.selbetia.passconnect.utils.DisplayHelper;
import com.selbetia.toolkit.utils.iM3CompatibilityHelper;
import com.selbetia.toolkit.utils.iM3Logger;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SearchActivity extends BaseActivity {
	/**
	 * Marker bitmaps keyed by glyph resource id, with 0 for a pin with no glyph. Color is not part
	 * of the key; only the favorite glyph is paired with the favorite color. Being static, a
	 * bitmap built once is reused by every instance of the activity.
	 */
	private static final SparseArray<Bitmap> markerIconCache = new SparseArray<Bitmap>();
	/**
	 * The last account opened from a list row or an info window. It is static so
	 * getSelectedAccount can read it without an instance.
	 */
	static PMAccount selectedAccount;
	private Toast toast;
	/**
	 * A new Matrix is the identity, so each layer is drawn at the canvas origin at its decoded
	 * size.
	 */
	static final Matrix iconMatrix = new Matrix();
    private ImageButton centerMapButton;
    private MenuItem searchMenuItem;

	ListView resultsList;
	GoogleMap map;
	Location userLocation;
	/**
	 * Holds searchQuery across steps whose listeners can rewrite it. invalidateOptionsMenu stores
	 * it here and onPrepareOptionsMenu copies it back; searchAccounts parks it here while
	 * expanding the search view.
	 */
	private String savedQuery = "";
	Button searchButton;
	Button loadMoreButton;

	ProgressDialog progressDialog;

	/**
	 * searchQuery is the live text, which the query listeners keep in step with the search view.
	 * submittedQuery is the text sent with the last request, so submitting the same text again
	 * does not search.
	 */
	String searchQuery = "";
	String submittedQuery = "";
	AccountArrayAdapter accountAdapter;

	/**
	 * Links each marker to the account it shows. clearMarkers empties it for a fresh search, and
	 * favorites updates walk its values to redraw icons.
	 */
	Map<Marker, PMAccount> markerAccounts = new HashMap<Marker, PMAccount>();
	Marker highlightedMarker;

	Handler handler;
	/**
	 * Posted five seconds after each onResume and removed in onPause, as a fallback when no
	 * location arrives.
	 */
	Runnable locationRefreshTask;
	LocationListener locationListener;
	MainApplication.OnFavoritesLoadedListener favoritesListener;

	Button searchByCategoryButton;

	/**
	 * Set when a search completes or when the launch intent's market centering starts. From then
	 * on applyInitialSearch returns at once, so later location fixes don't move the camera again.
	 */
	boolean navigationHandled;
	/**
	 * Set only by the map-loaded callback. Camera moves, URI camera updates and the initial search
	 * all wait for it.
	 */
	boolean mapReady;

	/**
	 * Static and loaded only while null, so later instances reuse the areas read by the first one.
	 */
	static MarketArea[] marketAreas = null;
	/**
	 * Center of the viewport searched by the last completed request. It is null before the first
	 * one, and then isNearCenter reports false.
	 */
	LatLng mapCenter;
	/**
	 * Top map padding in pixels. It starts at 140 dp, for example 280 px at density 2, and only
	 * grows to the category button's bottom edge.
	 */
	int mapPaddingTop;

	/**
	 * Results in the last page received, 0 before any search. A value below the page size of 20
	 * means no further page exists.
	 */
	int lastPageSize;
	/**
	 * Accounts in the adapter after the last page. Integer division by 20 plus one gives the next
	 * page number.
	 */
	int lastResultCount;
	/**
	 * progressFooter is attached while a next page loads, and noResultsFooter once paging is
	 * exhausted. The scroll listener reads "no footer at all" as idle with more pages to fetch.
	 */
	View progressFooter;
	View noResultsFooter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_activity);
		setTitle(R.string.title_find);
        iM3CompatibilityHelper.configure(this);

		// Indicate we are busy if the worker fragment is still working
		if (workerFragment != null) {
			progressDialog = PMProgressDialog.showProgress(this);
		}

		// Set up initial values
		navigationHandled = false;
		mapReady = false;
		if (marketAreas == null) {
			marketAreas = MarketArea.loadFromResources(this);
		}

		// Top padding for the map
		mapPaddingTop = (int) (140 * getResources().getDisplayMetrics().density);

		// Set up handlers and listeners
		handler = new Handler();
		// Searches whatever the map shows if no location has arrived five seconds after resuming.
		// It does so only once the map is loaded and no initial search has happened.
		locationRefreshTask = new Runnable() {
			@Override
			public void run() {
				// Fall back to searching the visible map area if no location has arrived yet
				if (userLocation == null && mapReady && !navigationHandled) {
					searchPage(1);
				}
			}
		};
		// The fused provider's last location can be null, so only a real fix becomes the adapter's
		// distance origin and retries the initial search.
		locationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// Update user location and refresh list
				userLocation = location;
				if (userLocation != null) {
					accountAdapter.setLocation(location);

					applyInitialSearch();
				}
			}
		};

		// Set up the list adapter
		LayoutInflater inflater = LayoutInflater.from(this);
		accountAdapter = new AccountArrayAdapter(this, true, true);

		resultsList = (ListView) findViewById(R.id.list);
        ViewCompat.setElevation(resultsList, 2.0f);
		// Both footers are inflated once and then added and removed as paging changes. The
		// progress footer is attached from the start, so the scroll listener does nothing until
		// the first search removes it.
		progressFooter = inflater.inflate(R.layout.common_progress_bar_list_item, resultsList, false);
		noResultsFooter = inflater.inflate(R.layout.common_no_results_list_footer, resultsList, false);

		resultsList.addFooterView(progressFooter);
		resultsList.setAdapter(accountAdapter);

		((TextView) noResultsFooter.findViewById(R.id.text_message)).setText(R.string.search_no_results_toast);

		// Load further pages when scrolling to the end of the list
		resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisible, int visible, int total) {
				// total includes footer rows, so this holds once the last row, footer included, is
				// on screen.
				if (firstVisible + visible >= total) {
					if (lastPageSize < 20) {
						// If we have already retrieved all search results,
						// display a "no more results" footer
						if (resultsList.getFooterViewsCount() == 0) {
							resultsList.addFooterView(noResultsFooter);
						}
					} else if (resultsList.getFooterViewsCount() == 0) {
						// When the end of the list is reached and no page is
						// loading, execute a search for the next page
						int nextPage = lastResultCount / 20 + 1;
						// Example: 40 accounts loaded gives page 40 / 20 + 1 = 3. searchAccounts
						// attaches the progress footer, which keeps later scroll events from
						// requesting the same page until the response removes it.
						searchAccounts(nextPage, false);
					}
				}
			}
		});

		// Clicking an item in the list opens the account details
		resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PMAccount account = accountAdapter.getItem(position);
				selectedAccount = account;
				SearchActivity.this.launchAccountDetails(account, true, true);
			}
		});

		searchButton = (Button) findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Page 1 with clearing replaces all results and markers with those for the current
				// viewport.
				searchPage(1);
				hideButton(searchButton);
			}
		});

		loadMoreButton = (Button) findViewById(R.id.btn_load_more_results);

		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same page formula as the scroll listener: 20 accounts loaded asks for page 2,
				// appended without clearing.
				int nextPage = lastResultCount / 20 + 1;
				searchAccounts(nextPage, false);
				hideButton(loadMoreButton);
			}
		});

        centerMapButton = (ImageButton) findViewById(R.id.btn_center_map);
        centerMapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mapReady) {
                    if (userLocation != null) {
                        LatLng location = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
                        CameraUpdate update = CameraUpdateFactory.newLatLng(location);

                        // The search runs only after the camera arrives, so the request reads the
                        // new viewport. A cancelled animation leaves the current results as they
                        // are.
                        map.animateCamera(update, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                searchPage(1);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    } else {
                        // Any toast still showing is cancelled first, so repeated taps don't queue
                        // messages.
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(SearchActivity.this, "Unable to determine location", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

		// Set up the category button
		searchByCategoryButton = (Button) findViewById(R.id.btn_search_by_category);
		searchByCategoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(view.getContext(), CategoryActivity.class);
				// Request code 1 is the one onActivityResult handles.
				startActivityForResult(intent, 1);

				// Disable the category button until the results are loaded
				hideButton(searchByCategoryButton);
			}
		});

		// Keep the map's top padding clear of the category button
		searchByCategoryButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Padding only grows. Example: 280 px initial padding and a button bottom at 300
				// px raise it to 300; a later bottom of 250 px leaves it at 300.
				int buttonBottom = searchByCategoryButton.getBottom();
				if (buttonBottom > mapPaddingTop) {
					mapPaddingTop = buttonBottom;
					if (map != null) {
						map.setPadding(0, mapPaddingTop, 0, 0);
					}
				}
			}
		});

		setUpMap();

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// When asked to center on the market, move to a market area
		if (mapReady) {
			// The extra is honoured only once the map is loaded. Before that the request is
			// dropped here.
			boolean setCenter = intent.getBooleanExtra("center_of_market", false);
			if (setCenter) {
				chooseMarketArea(false);
			}
		}

		// Search for a query passed in the intent
		String newIntentQuery = intent.getStringExtra("query");
		if (!TextUtils.isEmpty(newIntentQuery)) {
			// A non-empty query replaces the current text and starts a fresh search of the current
			// viewport.
			searchQuery = newIntentQuery;
			searchPage(1);
		}

		// Handle information in the search URI
		Uri uri = intent.getData();
		if (uri != null) {
			// A URI in the same intent can start a second search after the query search above.
			handleSearchUri(uri);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Handle favorited accounts
		if (PassMarketConsumerAPI.isAuthenticated()) {
			// The agency id resource is picked by the API's configured server, the same choice
			// searchAccounts makes.
			String agencyId = PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION ? getString(R.string.agency_id_production) : getString(R.string.agency_id_stage);
			PassMarketConsumerAPI.getFavoriteAccountIds(agencyId, new WeakCompletionHandler<PMResponse<String[]>, SearchActivity>(this) {
				@Override
				protected void completed(PMResponse<String[]> result, SearchActivity self) {
					// Only a 200 response replaces the cached favorites. Other codes keep the
					// current cache and icons.
					if (result.getHttpCode() == HttpURLConnection.HTTP_OK) {
                        MainApplication.getInstance().setFavorites(result.getPayload());
                        self.accountAdapter.notifyDataSetChanged();
                        for (PMAccount account : self.markerAccounts.values()) {
                            // Each marker is looked up by account id and given an icon for its new
                            // favorite state.
                            self.showAccountMarker(account);
                        }
					}
				}
			});
		} else {
			// When not signed in, favorites are cleared so every pin and row reverts to the
			// non-favorite look.
			MainApplication.getInstance().setFavorites(null);
			accountAdapter.notifyDataSetChanged();
			for (PMAccount account : markerAccounts.values()) {
				showAccountMarker(account);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// getMap can return null, in which case setUpMap leaves map null. Calling it again on each
		// resume retries.
		setUpMap();

		// The listener is kept in a field so onPause removes the same instance it added.
		MainApplication.getInstance().addFavoritesListener(favoritesListener = new MainApplication.OnFavoritesLoadedListener() {
			@Override
			public void onFavoritesLoaded(String[] favorites) {
				accountAdapter.notifyDataSetChanged();
				for (PMAccount account : markerAccounts.values()) {
					showAccountMarker(account);
				}
			}

			@Override
			public void onNoFavorites() {
				onFavoritesLoaded(null);
			}
		});
		// The device's location reaches the location listener once the location client is there
		MainApplication.getInstance().whenLocationClientAvailable(new MainApplication.OnLocationClientAvailableListener() {
			@Override
			public void onLocationClientAvailable(GoogleApiClient client) {
				// The last known location is pushed through locationListener, which ignores a null
				// value.
				locationListener.onLocationChanged(LocationServices.FusedLocationApi.getLastLocation(client));
			}
		});
		handler.postDelayed(locationRefreshTask, 5 * 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MainApplication.getInstance().removeFavoritesListener(favoritesListener);
		// Removing the pending fallback keeps it from searching while the activity is paused.
		handler.removeCallbacks(locationRefreshTask);
	}

	@SuppressLint("InflateParams")
	private void setUpMap() {

		// Listeners are attached only on the call that first obtains the map, so repeated calls
		// don't stack them.
		if (map == null) {
			MapFragment supportMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.map));
			map = supportMapFragment.getMap();
			if (map != null) {
				map.setPadding(0, mapPaddingTop, 0, 0);
				map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						// The map can now be moved and searched
						mapReady = true;

						// Set the starting location of the map
						applyInitialSearch();
					}
				});
				map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
					@Override
					public void onCameraChange(CameraPosition position) {
						// Show the search button if the map has moved
						// significantly
						if (!isNearCenter(map.getProjection(), mapCenter)) {
							// The search button stays hidden while a fresh search's progress
							// dialog is showing.
							if (progressDialog == null || !progressDialog.isShowing()) {
								showButton(searchButton);
							}
						} else {
							hideButton(searchButton);
						}

						// Always hide the Load More button when the map moves
						hideButton(loadMoreButton);
					}
				});

				// Remember the marker the user selected
				map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						highlightedMarker = marker;
						// Returning false keeps the map's default marker behaviour of centering on
						// the marker and opening its info window.
						return false;
					}
				});

				// Custom info window showing the account details
				map.setInfoWindowAdapter(new SearchInfoWindowAdapter(LayoutInflater.from(this).inflate(R.layout.search_info_window_item, null)));

				// Launch account details if the info window is clicked
				map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						// Markers not in markerAccounts are ignored.
						PMAccount account = markerAccounts.get(marker);
						if (account != null) {
							selectedAccount = account;
							launchAccountDetails(account, false, true);
						}
					}
				});

			}
		}

	}

	final void applyInitialSearch() {
		if (navigationHandled) {
			return;
		}

		// While a request is active its result stands, and a later trigger re-enters here only if
		// navigationHandled is still false.
		if (workerFragment.getActiveRequest() != null) {
			return;
		}
		// A Find started to center on the market moves there, as onNewIntent does
		if (mapReady && getIntent().getBooleanExtra("center_of_market", false)) {
			navigationHandled = true;
			chooseMarketArea(false);
			return;
		}
		Uri searchUri = getIntent().getData();
		// A search URI waits for the map. The onMapLoaded call comes back here and handles it
		// then.
		if (isSearchUri(searchUri)) {
			if (mapReady) {
				handleSearchUri(searchUri);
			}
		} else if (userLocation != null && mapReady) {
			// Perform a basic search starting from the current user location
			LatLng location = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
			CameraUpdate update = CameraUpdateFactory.newLatLng(location);

			// moveCamera is immediate, so the viewport searchAccounts reads next is already around
			// the user.
			map.moveCamera(update);

			boolean insideMarketArea = false;
			// The user counts as inside when any configured area's bounds contain the location.
			for (MarketArea area : marketAreas) {
				if (area.bounds.contains(location)) {
					insideMarketArea = true;
					break;
				}
			}

			// Use keyword provided instead always doing proximity search
			String queryTerms = getIntent().getStringExtra("query");
            if (!TextUtils.isEmpty(queryTerms)) {
				searchQuery = queryTerms;
			}

			// With no configured areas the location is always searched directly. Outside every
			// area a dialog offers to pick one.
			if (marketAreas.length > 0 && !insideMarketArea) {
				// No dialog is built for an activity that is already finishing.
				if (!isFinishing()) {
					String message;
					if (marketAreas.length == 1) {
						message = getString(R.string.search_outside_market_area_message, marketAreas[0].name);
					} else {
						message = getString(R.string.search_outside_market_area_multiple_message);
					}
					new AlertDialog.Builder(this).setTitle(R.string.search_outside_market_area_title).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Choose initial market area if the user
							// acknowledges the dialog
							chooseMarketArea(true);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							searchPage(1);
						}
					}).setCancelable(false).show();
				}
			} else {
				searchPage(1);
			}

		}

	}

	private boolean searchPage(int page) {
		return searchAccounts(page, true);
	}

	private boolean searchAccounts(final int page, final boolean clear) {
		if (map == null) {
			return false;
		}

		// Get account results for the current viewport
		final LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

		// The footer is removed first so the paging branch never attaches it twice.
		resultsList.removeFooterView(progressFooter);

		if (clear) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A fresh search shows a modal progress dialog, replacing any still showing. A
			// next-page load uses the list footer instead.
			progressDialog = PMProgressDialog.showProgress(SearchActivity.this);
		} else {
			resultsList.addFooterView(progressFooter);
		}

		if (workerFragment.getActiveRequest() != null) {
			// Only one request is tracked. The previous one is cancelled before the new one is
			// stored.
			workerFragment.getActiveRequest().cancel();
		}

		// Top is the north latitude and left the west longitude, so top-left is
		// (northeast.latitude, southwest.longitude) and bottom-right is the opposite pair. Page
		// size 20 is the value the paging arithmetic assumes.
		PMSearchRequest request = new PMSearchRequest().setTopLeftLatitude(bounds.northeast.latitude).setTopLeftLongitude(bounds.southwest.longitude).setBottomRightLatitude(bounds.southwest.latitude).setBottomRightLongitude(bounds.northeast.longitude).setPageSize(20).setPage(page);
		submittedQuery = searchQuery;
		// Example: "Fish & Chips" is sent as "Fish and Chips", while submittedQuery keeps the
		// original text.
		if (!TextUtils.isEmpty(searchQuery)) {
			// Support queries with ampersands by converting them to the word
			// "and"
			request.setKeyword(searchQuery.replace("&", "and"));
			if (searchMenuItem != null) {
				// Expanding the action view fires the expand listener, which resets the view's
				// text and can feed searchQuery through the text listener. Parking the query in
				// savedQuery and restoring it keeps the searched text.
				savedQuery = searchQuery;
				searchMenuItem.expandActionView();
				searchQuery = savedQuery;
				SearchView view = (SearchView) searchMenuItem.getActionView();
				view.setQuery(searchQuery, false);
				view.clearFocus();
			}
		}

		String agencyId;
		if (PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) {
			agencyId = getString(R.string.agency_id_production);
		} else {
			agencyId = getString(R.string.agency_id_stage);
		}
		// An empty agency string leaves the agency unset on the request.
		if (!TextUtils.isEmpty(agencyId)) {
			request.setAgencyId(agencyId);
		}

		// The request is stored so a later search can cancel it and applyInitialSearch can see it
		// is active.
		workerFragment.setActiveRequest(PassMarketConsumerAPI.searchForAccounts(request, new WeakCompletionHandler<PMResponse<PMAccount[]>, SearchActivity>(this) {
			@Override
			protected void completed(PMResponse<PMAccount[]> result, SearchActivity activity) {
				// The initial search has been made
				navigationHandled = true;

				// A non-200 response shows a connection error and keeps the existing results.
				if (result.getHttpCode() == HttpURLConnection.HTTP_OK) {
					// An empty first page keeps the previous results and shows a toast. An empty
					// later page still enters this branch, setting lastPageSize to 0 so the scroll
					// listener adds the no-results footer.
					if (result.getPayload().length > 0 || !clear) {

						// Clean up the last search before starting a new one
						resultsList.removeFooterView(noResultsFooter);

						// If this is the first page of results for a new
						// search, clear
						// all outdated information
						if (clear) {
							lastPageSize = 0;
							lastResultCount = 0;

							accountAdapter.clear();
							accountAdapter.notifyDataSetChanged();

							activity.clearMarkers();
						}

						// Add markers and a list view item for each result
						for (PMAccount account : result.getPayload()) {
							accountAdapter.add(account);
							showAccountMarker(account);
						}
						lastPageSize = result.getPayload().length;
						// Counting from the adapter keeps the next-page number right across
						// several appended pages.
						lastResultCount = accountAdapter.getCount();

						accountAdapter.notifyDataSetChanged();
					} else {
						// Tell the user nothing was found
						if (toast != null) {
							toast.cancel();
						}
						toast = Toast.makeText(SearchActivity.this, R.string.search_no_results_toast, Toast.LENGTH_SHORT);
						toast.show();
					}
				} else {
					new AlertDialog.Builder(activity).setTitle(R.string.common_error_connection_title).setMessage(R.string.common_error_connection_message).setPositiveButton(android.R.string.ok, null).show();
				}

				// Inidcate that the search is done
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				resultsList.removeFooterView(progressFooter);

				// Last results center point is the current map center
				mapCenter = bounds.getCenter();

				// While the list is showing the map buttons are pointless, so all three are
				// hidden.
				if (isListVisible()) {
					// Hide buttons when showing the list
					hideButton(searchButton);
					hideButton(loadMoreButton);
					hideButton(searchByCategoryButton);
				} else {
					// Show the Load More button at the end of a results page
					if (lastPageSize == 20 && lastResultCount < (page + 1) * 20) {
						// Example: page 1 returns 20, so 20 < (1 + 1) * 20 and Load More shows. A
						// page returning 13 fails lastPageSize == 20, so the category button
						// returns instead.
						showButton(loadMoreButton);
						hideButton(searchByCategoryButton);
					} else {
						hideButton(loadMoreButton);
						showButton(searchByCategoryButton);
					}
					hideButton(searchButton);
				}
			}
		}));
		// True means a request was dispatched. false is returned only when there is no map to read
		// a viewport from.
		return true;
	}

	private boolean isSearchUri(Uri uri) {
		// Matches any URI whose authority is "search", ignoring case; scheme and path are not
		// checked.
		return uri != null && "search".equalsIgnoreCase(uri.getAuthority());
	}

	private void handleSearchUri(Uri uri) {
		if (isSearchUri(uri)) {
			// Set up the search query if provided
			if (searchMenuItem != null) {
				// The keyword is applied only when the search menu exists. A URI without one sets
				// an empty query, which makes the search keyword-free.
				String keyword = uri.getQueryParameter("keyword");
				if (keyword == null) {
					keyword = "";
				}
				searchQuery = keyword;
			}

			CameraUpdate update = null;

			// A center point takes precedence over the viewport if both are
			// provided
			String center = uri.getQueryParameter("center");
			if (center != null) {
				// Example: center=40.75,-73.99 splits into two parts and becomes the new camera
				// target. Any other part count or a bad number leaves update null.
				String[] parts = center.split(",");
				if (parts.length == 2) {
					try {
						double lat = Double.parseDouble(parts[0]);
						double lng = Double.parseDouble(parts[1]);
						update = CameraUpdateFactory.newLatLng(new LatLng(lat, lng));
					} catch (NumberFormatException e) {
						iM3Logger.log(e);
					}
				}
			}

			// Otherwise, construct the viewport given the corners
			if (update == null) {
				String topLeft = uri.getQueryParameter("topLeft");
				String bottomRight = uri.getQueryParameter("bottomRight");
				if (topLeft != null && bottomRight != null) {
					String[] topLeftParts = topLeft.split(",");
					String[] bottomRightParts = bottomRight.split(",");

					if (topLeftParts.length == 2 && bottomRightParts.length == 2) {
						try {
							double top = Double.parseDouble(topLeftParts[0]);
							double left = Double.parseDouble(topLeftParts[1]);
							double bottom = Double.parseDouble(bottomRightParts[0]);
							double right = Double.parseDouble(bottomRightParts[1]);
							// Example: topLeft=41,-75 and bottomRight=40,-73 give southwest
							// (40,-75) and northeast (41,-73), shown with zero padding.
							update = CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(bottom, left), new LatLng(top, right)), 0);
						} catch (NumberFormatException e) {
							iM3Logger.log(e);
						} catch (IllegalArgumentException e) {
							iM3Logger.log(e);
						}
					}
				}
			}

			// Search without moving the map if no viewport could be parsed
			if (update != null && mapReady) {
				// Perform the keyword search after moving the camera
				map.animateCamera(update, new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
						searchPage(1);
					}

					@Override
					public void onCancel() {
                        // Try a general search instead
                        searchQuery = "";
						searchPage(1);
					}
				});
			} else {
				// With no parsed viewport, or before the map is loaded, the current viewport is
				// searched with the URI's keyword.
				searchPage(1);
			}

		}
	}

	/**
	 * One area is moved to directly and several open a picker. With none configured nothing
	 * happens and no search runs.
	 */
	private void chooseMarketArea(final boolean fallbackToSearch) {
		if (marketAreas.length == 1) {
			moveToMarketArea(marketAreas[0]);
		} else if (marketAreas.length > 1) {
			String[] marketNames = new String[marketAreas.length];
			for (int i = 0; i < marketAreas.length; i++) {
				marketNames[i] = marketAreas[i].name;
			}
			new AlertDialog.Builder(this).setTitle(R.string.search_select_market_area_title).setItems(marketNames, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MarketArea selectedArea = marketAreas[which];
					moveToMarketArea(selectedArea);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the outside-area dialog passes true, so cancelling there still yields a
					// search of the current view.
					if (fallbackToSearch) {
						searchPage(1);
					}
				}
			}).setCancelable(false).show();
		}
	}

	private void moveToMarketArea(MarketArea area) {
		if (mapReady) {
			// Search the market area once the camera is there
			CameraUpdate update = CameraUpdateFactory.newLatLngZoom(area.center, area.zoom);

			// Both outcomes search, so an interrupted flight still searches wherever the camera
			// stopped.
			map.animateCamera(update, new GoogleMap.CancelableCallback() {
				@Override
				public void onFinish() {
					searchPage(1);
				}

				@Override
				public void onCancel() {
					searchPage(1);
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.search_activity, menu);
		MenuItem menuItem = menu.findItem(R.id.action_search);

		// In the loyalty build searchMenuItem stays null, so every keyword path guarded by it is
		// skipped.
		if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
			menuItem.setVisible(false);
		} else {
			// Configure the search view
			searchMenuItem = menuItem;
			final SearchView searchView = (SearchView) menuItem.getActionView();
			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

			MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					// Expanding is refused while the list is showing; the tap hides the list
					// instead.
					if (isListVisible()) {
						hideList();
						return false;
					}
					searchView.setQuery(searchQuery, false);
					return true;
				}

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					// The search view stays expanded while the list is showing, since collapsing
					// is refused and the view is expanded again.
					if (isListVisible()) {
						item.expandActionView();
						return false;
					}
					return true;
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {

					String previousQuery = submittedQuery;
					searchQuery = query;

					searchView.clearFocus();
					// Comparing with submittedQuery means submitting unchanged text only clears
					// focus.
					if (!searchQuery.equals(previousQuery)) {
						searchAccounts(1, true);
					}
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					searchQuery = newText;
					// Returning false leaves the search view's default suggestion handling in
					// place.
					return false;
				}
			});

			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean queryTextFocused) {
					// The search view falls back to its icon whenever the query field loses focus.
					// Iconifying clears the field, and the search keeps its query.
					if (!queryTextFocused) {
						// setIconified(true) clears the text, and the text listener would set
						// searchQuery to "". Saving it first and restoring it afterwards undoes
						// that.
						String query = searchQuery;
						searchView.setIconified(true);
						searchQuery = query;
					}
				}

			});
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_list_map) {
			if (isListVisible()) {
				hideList();
			} else {
				showList();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void invalidateOptionsMenu() {
		savedQuery = searchQuery;
		super.invalidateOptionsMenu();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean superVisible = super.onPrepareOptionsMenu(menu);
		MenuItem menuItem = menu.findItem(R.id.action_list_map);
		// The single toggle item is titled for the view it would switch to.
		if (isListVisible()) {
			menuItem.setTitle(R.string.action_map);
		} else {
			menuItem.setTitle(R.string.action_list);
		}
		if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
			menu.findItem(R.id.action_search).setVisible(false);
		}
		// Restores the query that invalidateOptionsMenu saved, so rebuilding the menu doesn't lose
		// typed text.
		searchQuery = savedQuery;
		if (searchMenuItem != null) {
			final SearchView view = (SearchView) searchMenuItem.getActionView();
			view.setQuery(searchQuery, false);
			// Focus is dropped only when the text matches what was last searched, so unsent text
			// keeps the keyboard.
			if (searchQuery.equals(submittedQuery)) {
				view.clearFocus();
			}
		}
		return superVisible;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 1:
				if (searchMenuItem != null) {
					if (resultCode == RESULT_OK) {
						final PMAccountCategory category = intent.getParcelableExtra("category");

						final String title = category.getName();
						if (!searchMenuItem.isActionViewExpanded()) {
							searchMenuItem.expandActionView();
						}
						final SearchView view = (SearchView) searchMenuItem.getActionView();
						// Submitting with true goes through onQueryTextSubmit, which searches
						// unless the category name equals submittedQuery.
						view.setQuery(title, true);
					} else {
						searchMenuItem.collapseActionView();
						// No search runs, so the category button comes back here
						if (!isListVisible()) {
							showButton(searchByCategoryButton);
						}
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onSearchRequested() {
		if (searchMenuItem != null && !searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.expandActionView();
		}
		// Returning false means no system search UI is started; the action view is expanded
		// instead.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back first collapses the search view, then closes the list, and only then leaves the
		// activity.
		if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
			searchMenuItem.collapseActionView();
		} else if (isListVisible()) {
			hideList();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// A progress dialog still showing is dismissed so it does not outlive the activity.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showAccountMarker(PMAccount account) {
		// Add a marker for a single account if the map is ready
		if (map != null) {

			// Try to get an existing marker for this account, if possible
			Marker marker = null;
			// Markers are matched by account id, not by object, so a repeated account or a
			// favorites refresh updates the existing pin instead of adding one.
			for (Map.Entry<Marker, PMAccount> accountsMarker : markerAccounts.entrySet()) {
				if (accountsMarker.getValue().getAccountId().equals(account.getAccountId())) {
					marker = accountsMarker.getKey();
				}
			}

			// Determine if this account is in the user's favorites list
			int colorId = R.color.brand_map_marker;
			int glyphId = 0;
			// Favorites are read from the application's shared cache; null means none are known
			// and every pin gets the brand color.
			String[] favorites = MainApplication.getInstance().getFavorites();
			if (favorites != null) {
				for (String accountId : favorites) {
					if (accountId.equals(account.getAccountId())) {
						colorId = R.color.favorite_heart;
						glyphId = R.drawable.map_ic_favorite;
						break;
					}
				}
			}

			if (glyphId == 0) {
				// Loyalty apps use the same icon for all categories
				if (BuildConfig.APP_TYPE == AppType.LOYALTY) {
					glyphId = R.drawable.map_ic_brand;
				} else {
					// If there is a non-null category then see if it has a
					// corresponding map glyph
					if (account.getCategories() != null && account.getCategories().length > 0) {
						// Only the first category is consulted. A category with no glyph (0)
						// leaves the pin without a glyph.
						int categoryGlyphId = DisplayHelper.getMapGlyphForCategory(account.getCategories()[0]);
						if (categoryGlyphId != 0) {
							glyphId = categoryGlyphId;
						}
					}
				}
			}

			Bitmap cachedBitmap = markerIconCache.get(glyphId);
			if (cachedBitmap == null) {
				// Combine the background, color set, and the icon for the
				// marker image
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				options.inScaled = true;
				// Decoding at the screen's density makes the composed pin the same size in pixels
				// as the scaled background.
				options.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
				Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.map_ic_bg, options);

				cachedBitmap = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
				Canvas cachedCanvas = new Canvas(cachedBitmap);
				cachedCanvas.drawBitmap(bg, iconMatrix, null);
				bg.recycle();

				BitmapDrawable colorDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.map_ic_color, options));
				colorDrawable.setBounds(0, 0, cachedBitmap.getWidth(), cachedBitmap.getHeight());
				// SRC_IN keeps the color layer's shape and replaces its pixels with the chosen
				// color.
				colorDrawable.setColorFilter(getResources().getColor(colorId), PorterDuff.Mode.SRC_IN);
				colorDrawable.draw(cachedCanvas);
				// The decoded layers are freed once drawn; only the composed bitmap is kept, in
				// the cache.
				colorDrawable.getBitmap().recycle();

				if (glyphId != 0) {
					options.inDensity = 0;
					Bitmap icon = BitmapFactory.decodeResource(getResources(), glyphId, options);
					cachedCanvas.drawBitmap(icon, iconMatrix, null);
					icon.recycle();
				}
				markerIconCache.put(glyphId, cachedBitmap);
			}

			// The same cached bitmap backs the descriptor for every pin with this glyph.
			BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(cachedBitmap);
			if (marker == null) {
				// Set up the new marker for this account
				MarkerOptions options = new MarkerOptions().position(new LatLng(account.getLatitude(), account.getLongitude())).title(account.getAccountName()).icon(descriptor);
				// The marker returned by the map becomes the key that info windows and clicks use
				// to find the account.
				marker = map.addMarker(options);
				markerAccounts.put(marker, account);
			} else {
				// Update the marker image with a new bitmap for the current
				// favorite status
				marker.setIcon(descriptor);
			}
		}
	}

	void clearMarkers() {
		for (Marker marker : markerAccounts.keySet()) {
			marker.remove();
		}
		markerAccounts.clear();
	}

	final boolean isListVisible() {
		// During the slide-out the list stays VISIBLE until the animation ends, so this is still
		// true while it hides.
		return resultsList.getVisibility() == View.VISIBLE;
	}

	private void showList() {
		// Slide in the results list
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_right);
		resultsList.setVisibility(View.VISIBLE);
		// The menu is rebuilt so onPrepareOptionsMenu retitles the list/map toggle.
		invalidateOptionsMenu();
		resultsList.startAnimation(animation);
	}

	private void hideList() {
		// Hide the results panel
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The list is disabled while it slides out so its rows can't be tapped, then
				// hidden and re-enabled at the end.
				resultsList.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				resultsList.setEnabled(true);
				resultsList.setVisibility(View.GONE);
				invalidateOptionsMenu();
			}
		});
		resultsList.startAnimation(animation);
	}

	private void showButton(final Button button) {
		// The enabled flag serves as "shown": a hidden button is disabled, so showing an already
		// shown button does nothing.
		if (!button.isEnabled()) {
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_from_top);
			button.startAnimation(animation);
			button.setVisibility(View.VISIBLE);
			button.setEnabled(true);
		}
	}

	private void hideButton(final Button button) {
		if (button.isEnabled()) {
			Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_to_top);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					button.setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					button.setEnabled(false);
					button.setVisibility(View.GONE);
				}
			});
			button.startAnimation(animation);
			// The button stays visible for the slide-out and becomes GONE only when the animation
			// ends, while it is disabled at once so taps during the slide do nothing.
			button.setVisibility(View.VISIBLE);
			button.setEnabled(false);
		}
	}

	private boolean isNearCenter(Projection projection, LatLng centerPoint) {
		// Allow the map to move up to the touch slop before showing the
		// search button
		boolean nearCenter = true;
		if (centerPoint == null) {
			nearCenter = false;
		} else {
			LatLng mapCenter = projection.getVisibleRegion().latLngBounds.getCenter();
			// Centers are compared in screen pixels and each axis separately. Example: with a slop
			// of 16 px, a shift of 10 px across and 20 px down counts as moved.
			if (!centerPoint.equals(mapCenter)) {
				Point centerDisplayPoint = projection.toScreenLocation(centerPoint);
				Point mapCenterDisplayPoint = projection.toScreenLocation(mapCenter);
				int touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
				if (Math.abs(centerDisplayPoint.x - mapCenterDisplayPoint.x) > touchSlop || Math.abs(centerDisplayPoint.y - mapCenterDisplayPoint.y) > touchSlop) {
					nearCenter = false;
				}
			}
		}
		return nearCenter;
	}

	public static PMAccount getSelectedAccount() {
		return selectedAccount;
	}

	/**
	 * Opens the account's details. The list passes true for fromList and the map's info window
	 * false; the details screen is the same for both. With showFavorite the screen is told whether
	 * the account is among the cached favorites, so its heart starts in the right state.
	 */
	final void launchAccountDetails(PMAccount account, boolean fromList, boolean showFavorite) {
		Intent intent = new Intent(this, AccountDetailsActivity.class);
		intent.putExtra("account", account);
		String[] favorites = MainApplication.getInstance().getFavorites();
		if (showFavorite && favorites != null) {
			// When favorites are not loaded, is_favorite is left out of the intent.
			intent.putExtra("is_favorite", Arrays.asList(favorites).contains(account.getAccountId()));
		}
		startActivity(intent);
	}

	/**
	 * A named region with the camera target and zoom used to fly there, and the bounds used to
	 * test whether the user is inside it.
	 */
	static class MarketArea {
		public final String name;
		public final LatLng center;
		public final int zoom;
		public final LatLngBounds bounds;

		public MarketArea(String name, LatLng center, int zoom, LatLngBounds bounds) {
			this.name = name;
			this.center = center;
			this.zoom = zoom;
			this.bounds = bounds;
		}

		/**
		 * The eight arrays are indexed in parallel by position in the names array; each must be at
		 * least as long as it.
		 */
		public static MarketArea[] loadFromResources(Context context) {
			String[] names = context.getResources().getStringArray(R.array.market_area_names);
			int[] centerLatitudes = context.getResources().getIntArray(R.array.market_area_center_latitudes);
			int[] centerLongitudes = context.getResources().getIntArray(R.array.market_area_center_longitudes);
			int[] centerZooms = context.getResources().getIntArray(R.array.market_area_center_zooms);
			int[] topLatitudes = context.getResources().getIntArray(R.array.market_area_top_latitudes);
			int[] bottomLatitudes = context.getResources().getIntArray(R.array.market_area_bottom_latitudes);
			int[] leftLongitudes = context.getResources().getIntArray(R.array.market_area_left_longitudes);
			int[] rightLongitudes = context.getResources().getIntArray(R.array.market_area_right_longitudes);

			MarketArea[] marketAreas = new MarketArea[names.length];
			for (int i = 0; i < names.length; i++) {
				// Coordinates are stored as integer millionths of a degree, so 47123456 becomes
				// 47.123456.
				marketAreas[i] = new MarketArea(names[i], new LatLng(centerLatitudes[i] / 1e6, centerLongitudes[i] / 1e6), centerZooms[i],
						new LatLngBounds(new LatLng(bottomLatitudes[i] / 1e6, leftLongitudes[i] / 1e6), new LatLng(topLatitudes[i] / 1e6, rightLongitudes[i] / 1e6)));
			}
			return marketAreas;
		}

	}

	/**
	 * Fills one reused view for whichever marker's window opens, and remembers the last account so
	 * an image redraw doesn't reset the logo.
	 */
	class SearchInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		/**
		 * Shared by all markers; it is reset whenever the account or favorite state differs from
		 * the last window shown.
		 */
		boolean brandImageLoaded;
		private final View rootView;
		final ImageView logoView;
		private final TextView nameView;
		private final TextView subtitleView;
		private PMAccount lastAccount;
		private boolean lastFavorite;

		public SearchInfoWindowAdapter(View view) {
			rootView = view;
			rootView.setBackgroundResource(R.drawable.bg_info_window);

			logoView = view.findViewById(R.id.img_logo);
			nameView = view.findViewById(R.id.text_account);
			subtitleView = view.findViewById(R.id.text_subtitle);
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default window frame, with getInfoContents supplying
			// its contents.
			return null;
		}

		@Override
		public View getInfoContents(final Marker marker) {
			final PMAccount account = markerAccounts.get(marker);
			View contentView;
			// Returning null for an unknown marker makes the map show its default contents.
			if (account == null) {
				contentView = null;
				lastAccount = null;
			} else {
				boolean isFavorite = false;
				String[] favorites = MainApplication.getInstance().getFavorites();
				if (favorites != null) {
					for (String favoriteId : favorites) {
						if (account.getAccountId().equals(favoriteId)) {
							isFavorite = true;
						}
					}
				}
				if (isFavorite) {
					logoView.setImageResource(R.drawable.map_info_window_favorite_brand);
					brandImageLoaded = false;
				} else {
					// Accounts are compared by reference. When the loader's callback reopens the
					// same marker's window this is false, so the loaded logo is kept and not
					// fetched again.
					if (lastAccount != account || lastFavorite != isFavorite) {
						logoView.setImageResource(R.drawable.account_default);
						brandImageLoaded = false;
					}
					if (!TextUtils.isEmpty(account.getBrandImageUrl())) {
						if (!brandImageLoaded) {
							iM3Logger.log("Attempting to load image.");
							// On completion the window is reopened, since a shown info window
							// doesn't pick up later changes to its view. That calls back into this
							// method with brandImageLoaded already true.
							ImageLoader.getInstance().loadImage(account.getBrandImageUrl(), new SimpleImageLoadingListener() {
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									logoView.setImageBitmap(loadedImage);
									brandImageLoaded = true;
									// Redraw the info window so it shows the loaded logo
									marker.showInfoWindow();
								}
							});
						}
					}
				}
				nameView.setText(account.getAccountName());

				if (userLocation != null) {
					float[] distanceInMeters = new float[1];
					Location.distanceBetween(userLocation.getLatitude(), userLocation.getLongitude(), account.getLatitude(), account.getLongitude(), distanceInMeters);
					// 1609.34 meters make a mile, so 3218.68 m shows as 2.0 miles.
					float milesAway = distanceInMeters[0] / 1609.34f;
					subtitleView.setText(getString(R.string.account_details_miles_away, milesAway));
				}
				contentView = rootView;
				lastAccount = account;
				lastFavorite = isFavorite;
			}

			return contentView;
		}
	}

}
