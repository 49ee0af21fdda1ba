package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.selbetia.passconnect.utils.DisplayHelper;

/**
 * The in-app "learn more" page of a pass, found by its title in the "pass_name" extra: the pass as
 * PassActivity shows it, without the code.
 */
public class ShowPassActivity extends PassActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (pass != null) {
            setTitle(getString(R.string.title_template_info, DisplayHelper.getPassTypeName(pass.getPassTemplateType())));
            findViewById(R.id.img_barcode).setVisibility(View.GONE);
        }
    }

    @Override
    boolean matches(PMConsumerPass candidate) {
        return TextUtils.equals(candidate.getPassTitle(), getIntent().getStringExtra("pass_name"));
    }
}
