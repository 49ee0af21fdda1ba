/*
 * Shows one installed wallet pass, looked up by its serial number and pass type identifier from
 * the extras. The screen lists the pass's organization and logo, lists its fields, and shows its
 * barcode when it has one. Remove uninstalls the pass and closes the screen.
 */
package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.domainobjects.Pass;
import com.selbetia.passconnect.domainobjects.PassBarcode;

/**
 * One installed wallet pass, named by the "pass_serialnumber" and "pass_type_identifier" extras:
 * its organization, its fields and its barcode. Remove uninstalls it.
 */
public class WalletPassActivity extends BaseActivity {

    Pass pass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both identifiers are needed to find the pass; when none matches, getInstalledPass
        // returns null and the screen closes.
        pass = Pass.getInstalledPass(this, getIntent().getStringExtra("pass_serialnumber"), getIntent().getStringExtra("pass_type_identifier"));
        if (pass == null) {
            finish();
            return;
        }

        setContentView(R.layout.wallet_pass_activity);
        setTitle(pass.getName());
        ((ImageView) findViewById(R.id.img_logo)).setImageBitmap(pass.getLogo(this));
        ((TextView) findViewById(R.id.text_account)).setText(pass.getOrganizationName());

        // A plain one-line list built from the pass's label/value pairs.
        ArrayAdapter<String> fields = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        for (Pair<String, String> field : pass.getFields()) {
            // A field without a label shows only its value: ("Points", "120") becomes "Points:
            // 120" and ("", "120") becomes "120".
            fields.add(TextUtils.isEmpty(field.first) ? field.second : field.first + ": " + field.second);
        }
        ((ListView) findViewById(R.id.list)).setAdapter(fields);

        ImageView barcodeView = (ImageView) findViewById(R.id.img_barcode);
        PassBarcode barcode = pass.getBarcode();
        // A pass without a barcode hides the image view instead of leaving an empty space.
        if (barcode == null) {
            barcodeView.setVisibility(View.GONE);
        } else {
            // A square half the screen width: a 1080-pixel display renders a 540×540 barcode.
            int size = getResources().getDisplayMetrics().widthPixels / 2;
            barcodeView.setImageBitmap(barcode.render(size, size));
        }

        findViewById(R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After uninstalling, closing the screen returns to the list, which reloads in
                // onStart and drops the removed pass.
                pass.uninstall(WalletPassActivity.this);
                finish();
            }
        });
    }
}
