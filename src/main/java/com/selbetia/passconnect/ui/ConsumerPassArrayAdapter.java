/*
 * Turns consumer passes into list rows that show a strip image, a balance, a "use now" button and,
 * for some pass types, a "learn more" button. Rows reuse their views through a ViewHolder kept in
 * the view's tag. Because of that, every binding resets the image, text, visibility and click
 * listeners. "Use now" opens PassActivity with the pass name and template type. "Learn more" opens
 * ShowPassActivity or the pass's URL, depending on the learn-more type.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * A class representing ConsumerPassArrayAdapter.
 */
public class ConsumerPassArrayAdapter extends ArrayAdapter<PMConsumerPass> {

    public ConsumerPassArrayAdapter(Context context) {
        // The resource given to super is not used for rows, because getView inflates the layout
        // itself.
        super(context, R.layout.account_details_template_list_item);
    }

    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_details_template_list_item, parent, false);
            viewHolder = new ViewHolder(
                    convertView.findViewById(R.id.img_strip), 
                    convertView.findViewById(R.id.text_label), 
                    convertView.findViewById(R.id.text_value),
                    convertView.findViewById(R.id.btn_use_now),
                    convertView.findViewById(R.id.btn_learn_more));
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final PMConsumerPass pass = getItem(position);
        
        // The default strip is set first, so a recycled row never keeps the last pass's image when
        // the new pass has no URL; the loader replaces it once the image arrives.
        viewHolder.stripView.setImageResource(R.drawable.strip_default);
        if (!TextUtils.isEmpty(pass.getCurrentStripImageUrl())) {
            ImageLoader.getInstance().displayImage(pass.getCurrentStripImageUrl(), viewHolder.stripView);
        }

        if (pass.getLoyaltyTransactionType() ==  PMTypes.PassTemplateLoyaltyTransactionType.POINTS) {
            // The plural form follows the whole-number count, which drops fractions: a count of
            // 12.7 shows "12" with the other plural form, and 1 uses the "one" form in English.
            viewHolder.titleView.setText(getContext().getResources().getQuantityString(R.plurals.loyalty_points, pass.getCurrentCount().intValue()));
            viewHolder.valueView.setText(String.valueOf(pass.getCurrentCount().intValue()));
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.valueView.setVisibility(View.VISIBLE);
        } else if (pass.getLoyaltyTransactionType() == PMTypes.PassTemplateLoyaltyTransactionType.AMOUNT) {
            // The title is blanked but kept visible, and the count is shown as currency in the
            // default locale; for example, 12.5 under a US locale becomes "$12.50".
            viewHolder.titleView.setText("");
            NumberFormat numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
            viewHolder.valueView.setText(numberFormat.format(pass.getCurrentCount()));
            viewHolder.titleView.setVisibility(View.VISIBLE);
            viewHolder.valueView.setVisibility(View.VISIBLE);
        } else {
            // Other transaction types hide both views, since a recycled row may still hold text
            // from a points or amount pass.
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.valueView.setVisibility(View.GONE);
        }
        
        // A new listener is set on every binding, so a recycled row opens the pass it shows now.
        viewHolder.useNowButton.setOnClickListener(new View.OnClickListener() {
            @Override 
            public void onClick(View v) {
                Intent i = new Intent(getContext(), PassActivity.class);
                i.putExtra("pass_name", pass.getPassName());
                i.putExtra("pass_template_type", pass.getPassTemplateType());
                getContext().startActivity(i);
            }
        });
        
        // Reward and loyalty passes hide the button; any listener left from an earlier binding
        // stays attached but cannot be tapped.
        if (pass.getPassTemplateType() == PMTypes.PassType.REWARD || pass.getPassTemplateType() == PMTypes.PassType.LOYALTY) {
            viewHolder.learnMoreButton.setVisibility(View.GONE);
        } else {
            viewHolder.learnMoreButton.setVisibility(View.VISIBLE);
            viewHolder.learnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override 
                public void onClick(View v) {
                    Intent i;
                    // ADVANCED opens the in-app screen; every other type opens the learn-more URL
                    // with ACTION_VIEW.
                    if (pass.getLearnMoreType() == PMTypes.PassLearnMoreType.ADVANCED) {
                        i = new Intent(getContext(), ShowPassActivity.class);
                    } else {
                        i = new Intent(Intent.ACTION_VIEW, Uri.parse(pass.getLearnMoreUrl()));
                    }
                    // Both branches get the pass title under "pass_name", while "use now" puts the
                    // pass name under the same key.
                    i.putExtra("pass_name", pass.getPassTitle());
                    getContext().startActivity(i);
                }
            });
        }
        return convertView;
    }
    
    /**
     * Holds the row's views, looked up once when the row is inflated, so later bindings skip
     * findViewById.
     */
    private class ViewHolder {
        final ImageView stripView;
        final TextView titleView;
        final TextView valueView;
        final View useNowButton;
        final View learnMoreButton;
        public ViewHolder(ImageView stripView, TextView titleView, TextView valueView, View useNowButton, View learnMoreButton) {
            this.stripView = stripView;
            this.titleView = titleView;
            this.valueView = valueView;
            this.useNowButton = useNowButton;
            this.learnMoreButton = learnMoreButton;
        }
    }

}
