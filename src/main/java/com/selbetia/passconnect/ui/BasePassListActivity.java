/*
 * Shows the signed-in user's passes of one type in a list, and sends anyone not signed in to the
 * login screen before anything is built. onCreate sets up the list with a footer from the subclass
 * and an adapter, and fills it from passes the application already holds. It also creates a
 * listener that refills the list when passes load. onResume registers that listener with the
 * application and onPause removes it, so reloads refresh the list only while the activity is in
 * the foreground. Subclasses choose the footer and the pass type to show.
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.selbetia.passconnect.MainApplication;
import com.selbetia.passconnect.MainApplication.OnConsumerPassesLoadedListener;
import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.PassMarketConsumerAPI;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;

public abstract class BasePassListActivity extends BaseActivity {

	private ConsumerPassArrayAdapter adapter;
	
	private OnConsumerPassesLoadedListener listener;

    @Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!PassMarketConsumerAPI.isAuthenticated()) {
		    // Send the user to log in, then come back to this activity
		    Intent i = new Intent(this, LoginActivity.class);
		    // getClass() gives the concrete subclass, so the login screen is told the exact screen
		    // to reopen; finish then drops this instance, which never built its views.
		    i.putExtra("activity_component_name", new ComponentName(this, getClass()));
		    startActivity(i);
		    finish();
		} else {
		    setContentView(R.layout.base_pass_list_activity);
		    ListView list = (ListView) findViewById(R.id.list);
		    // Passing null data and isSelectable false makes the footer unclickable as a list
		    // item; it is added before setAdapter.
		    list.addFooterView(createFooterView(list), null, false);
		    adapter = new ConsumerPassArrayAdapter(this);
		    list.setAdapter(adapter);
		    // A null result means no passes are loaded yet; the listener fills the list when they
		    // arrive.
		    PMConsumerPass[] passes = MainApplication.getInstance().getConsumerPasses();
		    if (passes != null) {
		        populatePasses(passes);
		    }
		    listener = new OnConsumerPassesLoadedListener() {
    	        @Override
    	        public void onConsumerPassesLoaded(PMConsumerPass[] passes) {
    	            populatePasses(passes);
    	        }

    	        @Override
    	        public void onNoConsumerPasses() {}
            };
		}
	}
    
	@Override 
	protected void onStart() {
	    super.onStart();
	    // Sign-in can be lost while the activity is stopped, so it is checked again here; this
	    // time the activity just closes with no login redirect.
	    if (!PassMarketConsumerAPI.isAuthenticated()) {
	        finish();
	    }
	}

	@Override 
    protected void onResume() {
        super.onResume();
        MainApplication.getInstance().addConsumerPassesListener(listener);
    }

    @Override 
    protected void onPause() {
        super.onPause();
        MainApplication.getInstance().removeConsumerPassesListener(listener);
    }

    // Shows only the passes whose template type matches this list's type
    private void populatePasses(PMConsumerPass[] passes) {
        // Each load replaces the list rather than adding to it; a pass is kept only when its
        // template type is the same enum constant as getPassType().
        adapter.clear();
        PMTypes.PassType type = getPassType();
        for (PMConsumerPass pass : passes) {
            if (pass.getPassTemplateType() == type) {
                adapter.add(pass);
            }
        }
    }

    /**
     * Called once in onCreate, before the adapter is attached.
     */
    protected abstract View createFooterView(ListView listView);
    
    /**
     * Read on every populate, so it should return the same type each time.
     */
    protected abstract PMTypes.PassType getPassType();

}
