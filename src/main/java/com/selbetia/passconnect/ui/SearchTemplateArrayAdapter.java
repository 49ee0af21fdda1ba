/*
 * Binds search pass templates to list rows that show a strip image and up to two actions chosen by
 * pass type. getView inflates or recycles a row, resets and reloads its strip, sets which buttons
 * show, and rebinds both click handlers to that row's template. Use-now taps go to the listener
 * given at construction; learn-more taps open TemplateDetailsActivity with the template under the
 * "template" extra, the key that activity reads.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.constants.PMTypes;
import com.selbetia.passconnect.api.domainobjects.PMSearchPassTemplate;
import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchTemplateArrayAdapter extends ArrayAdapter<PMSearchPassTemplate> {

    /**
     * Receives the template of the row whose use-now button was tapped.
     */
    public interface OnUseNowClickListener{
        public void onUseNowClick(PMSearchPassTemplate template);
    }


    /**
     * May be null, in which case use-now taps do nothing.
     */
    OnUseNowClickListener useNowListener;

    public SearchTemplateArrayAdapter(Context context,OnUseNowClickListener useNowListener) {
        // getView inflates this same layout itself, so the base class's own row creation is not
        // what builds these rows.
        super(context, R.layout.account_details_template_list_item);
        this.useNowListener = useNowListener;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated once and its child views cached in a ViewHolder on the tag;
        // recycled rows reuse that holder instead of repeating the findViewById lookups.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.account_details_template_list_item, parent, false);
            holder = new ViewHolder(convertView.findViewById(R.id.img_strip),
                    convertView.findViewById(R.id.btn_use_now),
                    convertView.findViewById(R.id.btn_learn_more),
                    convertView.findViewById(R.id.text_btn_use_now),
                    convertView.findViewById(R.id.img_btn_use_now));

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // get template from list position
        final PMSearchPassTemplate template = getItem(position);


        // Reset first so a recycled row never keeps the previous template's strip, which would
        // otherwise stay when the URL is empty or while the new image loads.
        holder.stripImage.setImageResource(R.drawable.strip_default);

        String stripImageUrl = template.getCurrentStripImageUrl();
        if(!TextUtils.isEmpty(stripImageUrl))
            ImageLoader.getInstance().displayImage(stripImageUrl, holder.stripImage);

        // Loyalty shows only use-now with the join icon, coupon and reward show both buttons with
        // the redeem icon, and every other type shows only learn-more; each branch sets both
        // visibilities because rows are recycled.
        if(template.getPassTemplateType() == PMTypes.PassType.LOYALTY){
            holder.learnMoreButton.setVisibility(View.GONE);
            holder.useNowButton.setVisibility(View.VISIBLE);
            holder.useNowImage.setImageResource(R.drawable.ic_join_now);
            holder.useNowText.setText(R.string.account_use_now);
        }
        else if(template.getPassTemplateType() == PMTypes.PassType.COUPON || template.getPassTemplateType() == PMTypes.PassType.REWARD){
            holder.useNowButton.setVisibility(View.VISIBLE);
            holder.learnMoreButton.setVisibility(View.VISIBLE);

            holder.useNowImage.setImageResource(R.drawable.ic_redeem);
            holder.useNowText.setText(R.string.account_use_now);
        }
        else{
            holder.learnMoreButton.setVisibility(View.VISIBLE);
            holder.useNowButton.setVisibility(View.GONE);
        }

        // Handlers are replaced on every bind so they capture this position's template rather than
        // one from an earlier use of the row.
        holder.useNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(useNowListener != null)
                    useNowListener.onUseNowClick(template);
            }
        });

        holder.learnMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), TemplateDetailsActivity.class);
                intent.putExtra("template", template);
                getContext().startActivity(intent);
            }
        });
        return convertView;
    }


    /**
     * Caches a row's child views; its fields never change after the row is inflated.
     */
    private class ViewHolder {
        final ImageView stripImage;
        final View useNowButton;
        final View learnMoreButton;
        final TextView useNowText;
        final ImageView useNowImage;

        /**
         * The order is strip image, use-now button, learn-more button, use-now text, use-now icon.
         */
        public ViewHolder(ImageView stripImage, View useNowButton, View learnMoreButton, TextView useNowText, ImageView useNowImage) {
            this.stripImage = stripImage;
            this.useNowButton = useNowButton;
            this.learnMoreButton = learnMoreButton;
            this.useNowText = useNowText;
            this.useNowImage = useNowImage;
        }
    }
}
