package com.selbetia.toolkit.ui.form;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fields with the rules that their text must keep, checked in the order they were added.
 */
public class iM3Form {
    private final List<View> fields = new ArrayList<>();
    private final List<iM3FormValidator[]> validators = new ArrayList<>();

    public iM3Form addField(iM3FormEditText field, iM3FormValidator... fieldValidators) {
        return add(field, fieldValidators);
    }

    public iM3Form addField(iM3SimpleFormSpinner field, iM3FormValidator... fieldValidators) {
        return add(field, fieldValidators);
    }

    private iM3Form add(View field, iM3FormValidator[] fieldValidators) {
        fields.add(field);
        validators.add(fieldValidators);
        return this;
    }

    /**
     * Checks the fields in order up to the first one that breaks a rule. That field shows the error
     * of its first broken rule and takes the focus; the fields before it lose their errors.
     * @return true if every field keeps all its rules.
     */
    public boolean validate() {
        for (int i = 0; i < fields.size(); i++) {
            View field = fields.get(i);
            String error = null;
            for (iM3FormValidator validator : validators.get(i)) {
                if (!validator.isValid(getText(field))) {
                    error = validator.getErrorMessage();
                    break;
                }
            }
            View errorView = field instanceof TextView ? field : ((iM3SimpleFormSpinner) field).getSelectedView();
            if (errorView instanceof TextView) ((TextView) errorView).setError(error);
            if (error != null) {
                field.requestFocus();
                return false;
            }
        }
        return true;
    }

    private static String getText(View field) {
        if (field instanceof TextView) return ((TextView) field).getText().toString();
        Object item = ((iM3SimpleFormSpinner) field).getSelectedItem();
        return item == null ? "" : item.toString();
    }
}
