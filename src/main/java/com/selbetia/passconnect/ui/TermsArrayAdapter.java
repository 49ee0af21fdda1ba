/*
 * Adapter that shows pass field templates as label and value rows, such as the terms list in
 * TemplateDetailsActivity.
 */
package com.selbetia.passconnect.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selbetia.passconnect.R;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPassFieldTemplate;

public class TermsArrayAdapter extends ArrayAdapter<PMConsumerPassFieldTemplate> {

    public TermsArrayAdapter(Context context) {
        // Resource 0 is passed because getView inflates common_terms_list_item itself for every
        // list row.
        super(context, 0);
    }


    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Rows are inflated once with their two text views cached on the tag; recycled rows reuse
        // the cached holder.
        if(convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.common_terms_list_item, parent, false);
            holder = new ViewHolder(convertView.findViewById(R.id.text_label), convertView.findViewById(R.id.text_value));

            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder)convertView.getTag();
        }

        // get field template from list position
        PMConsumerPassFieldTemplate fieldTemplate = getItem(position);

        holder.labelView.setText(fieldTemplate.getLabel());
        // Both texts are set on every bind, so a recycled row shows only this item's label and
        // value.
        holder.valueView.setText(fieldTemplate.getDefaultValue());

        return convertView;
    }

    private class ViewHolder {
        public final TextView labelView;
        public final TextView valueView;

        public ViewHolder(TextView labelView, TextView valueView) {
            this.labelView = labelView;
            this.valueView = valueView;
        }
    }

}
