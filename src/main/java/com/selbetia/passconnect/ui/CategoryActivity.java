/*
 * Lets the user pick an account category from a tree, showing one level per activity instance.
 * With no "parent_category" extra, it fetches the top level from the server for an agency id that
 * depends on the server environment. It shows a progress dialog meanwhile and offers a retry
 * prompt on failure. A nested level shows the parent's subcategories, with the parent itself first
 * as an "all" row. Picking a leaf or the "all" row returns it as "category" with RESULT_OK;
 * picking a category that has children starts another instance for a result. onActivityResult
 * passes an OK result up, so the whole chain of screens closes at once.
 */
package com.selbetia.passconnect.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PMStatus;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.callbacks.GetAccountCategoriesCallback;
import com.selbetia.passconnect.api.constants.HttpStatusCode;
import com.selbetia.passconnect.api.domainobjects.PMAccountCategory;
import com.selbetia.passconnect.utils.DisplayHelper;

public class CategoryActivity extends BaseActivity {

	private ListView listView;
	
	CategoryArrayAdapter adapter;
	
	/**
	 * Null at the top level; it decides the title, whether the "all" row is added, and whether
	 * rows show icons.
	 */
	PMAccountCategory parentCategory;
	
	PMProgressDialog progressDialog;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		listView = new ListView(this);
		listView.setBackgroundColor(getResources().getColor(android.R.color.white));
		setContentView(listView);
		
		adapter = new CategoryArrayAdapter(this, android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		
		if (getIntent().hasExtra("parent_category")) {
			parentCategory = getIntent().getParcelableExtra("parent_category");
		}
		
	    if (parentCategory == null) {
	        setTitle(R.string.title_categories);
	    } else {
	        setTitle(parentCategory.getName());
	    }
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PMAccountCategory category = adapter.getItem(position);
				// A leaf category or the "all" entry is returned as the result; otherwise drill down
				if (parentCategory != null && parentCategory.getId() == category.getId() ||
						category.getSubcategories() == null || category.getSubcategories().length == 0) {
					// The action is only a carrier here; the caller reads the "category" extra
					// from the result.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.putExtra("category", category);
					setResult(Activity.RESULT_OK, i);							
					finish();
				} else {
					Intent i = new Intent(CategoryActivity.this, CategoryActivity.class);
					i.putExtra("parent_category", category);
					// Request code 1 is not checked in onActivityResult; any OK result from the
					// child is passed upward.
					startActivityForResult(i, 1);
				}
			}
		});
		
		// A nested level whose parent has subcategories shows them with no network call; the top
		// level, or a parent with an empty subcategory array, fetches from the server.
		if (parentCategory != null && parentCategory.getSubcategories().length > 0) {
		    showCategories(parentCategory.getSubcategories());
		} else {
			progressDialog = PMProgressDialog.showProgress(this);
			final String agencyId;
			// final so both the callback and the retry button listener can use the same agency id.
			if (PassMarketConsumerAPI.getServer() == PassMarketConsumerAPI.Server.PRODUCTION) {
				agencyId =  getString(R.string.agency_id_production);
			} else {
				agencyId = getString(R.string.agency_id_stage);
			}
			final GetAccountCategoriesCallback callback = new GetAccountCategoriesCallback() {
				@Override
				public void onCompleted(PMAccountCategory[] categories, PMStatus status) {
					// Runs on every completion; after a retry the field is already null, since
					// retries start no new progress dialog.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (status.getStatusCode() == HttpStatusCode.OK) {
					    showCategories(categories);
					} else if (!isFinishing()) {
						// The same callback instance is passed to every retry. A failed retry
						// therefore shows this dialog again until the user declines, leaves or a
						// request succeeds.
						final GetAccountCategoriesCallback retryCallback = this;
                        // Skipped when the activity is finishing, since the dialog would have no
                        // live window to attach to.
                        new AlertDialog.Builder(CategoryActivity.this)
                        .setTitle(R.string.common_error_connection_title)
                        .setMessage(R.string.common_error_connection_message_retry)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PassMarketConsumerAPI.getAccountCategories(agencyId, retryCallback);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining closes this level without setting a result, so the
                                // caller gets the default cancelled result.
                                finish();
                            }
                        })
                        .show();
					}
				}
			};
			PassMarketConsumerAPI.getAccountCategories(agencyId, callback);
		}
	}

	/**
	 * Clears and then adds the parent first, so the "all" row is always at position 0; a parent
	 * with 3 subcategories gives 4 rows.
	 */
	final void showCategories(PMAccountCategory[] categories) {
		adapter.clear();
		if (parentCategory != null) {
			adapter.add(parentCategory);
		}
		for (PMAccountCategory category : categories) {
			adapter.add(category);
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are passed up; if the child was cancelled, for example with Back, this
		// level stays open so the user can choose again.
		if (resultCode == Activity.RESULT_OK) {
			setResult(resultCode, data);
			finish();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button closes only this level and returns no result.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
		// The category request may still be pending when the activity is destroyed, so an open
		// progress dialog is dismissed here.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	
	class CategoryArrayAdapter extends ArrayAdapter<PMAccountCategory> {

		public CategoryArrayAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Only newly created rows get the padding, because recycled rows already have it; 8 dp
			// at density 2.0 gives 16 px.
			if (convertView == null) {
				view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view;
				DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
				textView.setCompoundDrawablePadding((int) (8 * metrics.density));
			} else {
				view = convertView;
			}
			
			TextView textView = (TextView) view;
			PMAccountCategory category = getItem(position);
			textView.setText(category.getName());
			// Nested levels show no icons, and the row whose id matches the parent gets the
			// categories_all text formatted with its name. Top-level rows get an icon looked up by
			// category id.
			if (parentCategory != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				if (parentCategory.getId() == category.getId()) {
					textView.setText(getString(R.string.categories_all, category.getName()));
				}
			} else {
			    int resId = DisplayHelper.getCategoryIcon(category.getId());
				textView.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			}
			
			return view;
		}
		
	}
	
}
