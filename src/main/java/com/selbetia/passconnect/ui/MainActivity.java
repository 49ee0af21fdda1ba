/*
 * Forwards the incoming intent, with its extras, to WalletListActivity by changing only its target
 * component, then finishes so it leaves no screen behind.
 */
package com.selbetia.passconnect.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        intent.setComponent(new ComponentName(this, WalletListActivity.class));
        startActivity(intent);
        finish();
    }

}
