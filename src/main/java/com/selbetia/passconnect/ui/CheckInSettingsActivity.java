/*
 * Lets the user turn automatic check-in on or off for all stores at once and for each store. Both
 * settings are saved in the default shared preferences, and store beacons are registered or
 * unregistered with BeaconService to match them. The stores come from preference keys that start
 * with "profile_pass_beacon_name": the rest of the key is the store id and the value is the store
 * name. The global switch acts on every store. When on, it registers the stores whose own flag is
 * on; when off, it unregisters them all and hides the list. Each row's switch saves its own
 * store's flag and registers or unregisters just that store.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.services.BeaconService;

import java.util.Map;

/**
 * A class representing CheckInSettingsActivity.
 */
public class CheckInSettingsActivity extends BaseActivity {

    ListView listView;
	
    StoreArrayAdapter adapter;
	
	private SwitchCompat autoCheckInSwitch;
	
	SharedPreferences preferences;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
		setContentView(R.layout.check_in_settings_activity);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A value that was never saved counts as enabled.
        boolean automaticCheckInEnabled = preferences.getBoolean("automatic_check_in_enabled", true);
		
		adapter = new StoreArrayAdapter(this);
		
        // Stores are kept as preferences whose key is the beacon name prefix plus the store id
        Map<String, ?> all = preferences.getAll();
        // The Map from getAll has no defined order, so rows are not sorted.
        for (String key:all.keySet()) {
        	if (key.startsWith("profile_pass_beacon_name")) {
        		// For example, the key "profile_pass_beacon_name42" gives store id "42", with the
        		// stored string as its name.
        		adapter.add(new Store(key.replace("profile_pass_beacon_name", ""), preferences.getString(key, "")));
        	}
        }
		
		listView = (ListView) findViewById(R.id.list);
		// The adapter is filled either way so the global switch can loop over the stores; the list
		// only shows when check-in is enabled.
		if (automaticCheckInEnabled) {
			listView.setAdapter(adapter);
		}
		
		autoCheckInSwitch = (SwitchCompat) findViewById(R.id.switch_enable_auto_check_in);
        autoCheckInSwitch.setChecked(automaticCheckInEnabled);
        autoCheckInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override 
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				preferences.edit().putBoolean("automatic_check_in_enabled", isChecked).apply();
		        for (int i = 0; i < adapter.getCount(); i++) {
		            Store store = adapter.getItem(i);
		            if (isChecked) {
		                // Each store's own flag is kept while the global switch is off, so turning
		                // it back on restores each store's choice, which defaults to enabled.
		                boolean autoCheckInEnabled = preferences.getBoolean("automatic_check_in_store_enabled" + store.storeId, true);
		                if (autoCheckInEnabled) {
		                    BeaconService.registerProfileBeacon(CheckInSettingsActivity.this, store.storeId, store.storeName);
		                }
		            } else {
		                BeaconService.unregisterBeacon(CheckInSettingsActivity.this, store.storeId);
		            }
		        }
	            if (isChecked) {
	                listView.setAdapter(adapter);
	            } else {
	                // Removing the adapter hides the rows without clearing them, so they come back
	                // when the switch is turned on.
	                listView.setAdapter(null);
	            }
			}
        });
	}

	class Store {
		
		public final String storeId;
		
		public final String storeName;
		
		public Store(String storeId, String storeName) {
			this.storeId = storeId;
			this.storeName = storeName;
		}
	}
	
	class StoreArrayAdapter extends ArrayAdapter<Store> {
		
		public StoreArrayAdapter(Context context) {
			// Resource 0 is never used, because getView inflates its own row layout.
			super(context, 0);
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) {
			final Store store = getItem(position);
			final ViewHolder viewHolder;
			if (convertView == null) {
				// Each new row gets one listener, tied to its holder rather than to a store, so it
				// keeps working when the row is recycled.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.check_in_settings_list_item, parent, false);
				viewHolder = new ViewHolder(convertView.findViewById(R.id.text_label), convertView.findViewById(R.id.switch_enable_auto_check_in));
				convertView.setTag(viewHolder);
				
				viewHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The store the row shows now; none while it is bound, so binding changes no store
						Store store = viewHolder.store;
						if (store == null) {
							return;
						}
						preferences.edit().putBoolean("automatic_check_in_store_enabled" + store.storeId, isChecked).apply();
						if (isChecked) {
							BeaconService.registerProfileBeacon(getContext(), store.storeId, store.storeName);
						} else {
							BeaconService.unregisterBeacon(getContext(), store.storeId);
						}
					}
				});
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.labelView.setText(store.storeName);
			// Without clearing this, setChecked on a recycled row would run the listener with the
			// previous store. That store's flag would be overwritten and its beacon changed to
			// match the new row's value.
			viewHolder.store = null;
			// Stores with no saved flag show as enabled.
			viewHolder.switchView.setChecked(preferences.getBoolean("automatic_check_in_store_enabled" + store.storeId, true));
			viewHolder.store = store;
			return convertView;
		}

		private class ViewHolder {
			public final TextView labelView;
			public final SwitchCompat switchView;
			public Store store;
			public ViewHolder(TextView labelView, SwitchCompat switchView) {
				this.labelView = labelView;
				this.switchView = switchView;
			}
		}
	}
}
