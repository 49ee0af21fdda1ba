/*
 * Lists one organization's installed passes, rebuilt in each onStart from two parallel identifier
 * arrays in the intent. Passes that can no longer be found or are uninstalled are skipped. The
 * screen closes when none remain, otherwise it takes the first pass's organization as its title. A
 * tap opens WalletPassActivity with that pass's serial number and type identifier.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.domainobjects.Pass;

/**
 * One organization's installed passes, named by the index-aligned "pass_serialnumber_list" and
 * "pass_type_identifier_list" extras. A tap opens the pass. The list is read again on each start,
 * so passes removed meanwhile drop out, and the screen closes when none is left.
 */
public class WalletStripListActivity extends BaseActivity {

    /**
     * Created once in onCreate and refilled on every start.
     */
    ArrayAdapter<Pass> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wallet_strip_list_activity);

        // The custom adapter supplies its own row layout.
        adapter = new PassArrayAdapter(this);
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The serial number and type identifier are the same key WalletPassActivity uses
                // to look the pass up again.
                Pass pass = adapter.getItem(position);
                Intent intent = new Intent(WalletStripListActivity.this, WalletPassActivity.class);
                intent.putExtra("pass_serialnumber", pass.getSerialNumber());
                intent.putExtra("pass_type_identifier", pass.getPassTypeIdentifier());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        // Runs again when returning from WalletPassActivity, so a pass removed there disappears
        // here.
        super.onStart();
        String[] serialNumbers = getIntent().getStringArrayExtra("pass_serialnumber_list");
        String[] typeIdentifiers = getIntent().getStringArrayExtra("pass_type_identifier_list");
        // Clearing first keeps a repeated start from adding the same passes twice.
        adapter.clear();
        // The arrays are index-aligned: entry i of each names the same pass, so the type array
        // must be at least as long as the serial array.
        for (int i = 0; i < serialNumbers.length; i++) {
            Pass pass = Pass.getInstalledPass(this, serialNumbers[i], typeIdentifiers[i]);
            // Passes that are no longer found or no longer installed are left out.
            if (pass != null && pass.isInstalled()) {
                adapter.add(pass);
            }
        }
        // With nothing left, for example after removing the last pass, the screen closes instead
        // of showing an empty list.
        if (adapter.isEmpty()) {
            finish();
        } else {
            // All passes here share an organization, so the first one names the screen.
            setTitle(adapter.getItem(0).getOrganizationName());
        }
    }

    /**
     * Passing 0 as the layout resource works only because getView inflates its own row and never
     * defers to the base class.
     */
    static class PassArrayAdapter extends ArrayAdapter<Pass> {
        PassArrayAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and only new ones are inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_account_list_item, parent, false);
            }
            Pass pass = getItem(position);
            ((ImageView) convertView.findViewById(R.id.img_logo)).setImageBitmap(pass.getLogo(getContext()));
            ((TextView) convertView.findViewById(R.id.text_account)).setText(pass.getName());
            ((TextView) convertView.findViewById(R.id.text_subtitle)).setText(pass.getOrganizationName());
            return convertView;
        }
    }
}
