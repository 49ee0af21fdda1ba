/*
 * Lists the user's loyalty passes on the shared pass list screen; it only supplies the title, the
 * pass type to list and a footer view to the base class.
 */
package com.selbetia.passconnect.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.constants.PMTypes;

public class LoyaltyListActivity extends BasePassListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_loyalty);
    }

    /**
     * Only passes of the LOYALTY type are listed.
     */
    @Override
    protected PMTypes.PassType getPassType() {
        return PMTypes.PassType.LOYALTY;
    }

    @Override
    protected View createFooterView(ListView listView) {
        TextView footer = (TextView)LayoutInflater.from(this)
                .inflate(R.layout.common_list_footer, listView, false);
        // The footer is inflated without being attached, so the base class decides where it is
        // added; the loyalty drawable is placed above the text.
        footer.setText(R.string.loyalty_list_footer);
        footer.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.footer_loyalty, 0, 0);
        return footer;
    }

}
