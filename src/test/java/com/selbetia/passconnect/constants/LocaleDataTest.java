/*
 * Checks with Robolectric that the country spinner holds three items with the US and Canada
 * locales at positions 1 and 2, and that the state spinner, given a country and a lower-case code,
 * selects the upper-case code and lists that country's states plus one leading item.
 */
package com.selbetia.passconnect.constants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import com.selbetia.passconnect.views.CountrySpinner;
import com.selbetia.passconnect.views.StateSpinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocaleDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void countriesAreTheLocaleConstantsAndEachGivesItsStates() {
        CountrySpinner countries = new CountrySpinner(context);
        // Item 0 is left unchecked, so one item comes before the two locales; the state counts
        // below likewise add 1 to the number of states.
        assertEquals(3, countries.getAdapter().getCount());
        assertSame(Locale.US, countries.getAdapter().getItem(1));
        assertSame(Locale.CANADA, countries.getAdapter().getItem(2));

        StateSpinner states = new StateSpinner(context);
        states.setCountryAndState(Locale.CANADA, "bc");
        assertEquals("BC", states.getSelectedItem());
        // 13 Canadian entries plus the leading one, 14 in all; switching to the US then gives 51
        // plus one.
        assertEquals(1 + 13, states.getAdapter().getCount());
        states.setCountryAndState(Locale.US, "or");
        assertEquals("OR", states.getSelectedItem());
        assertEquals(1 + 51, states.getAdapter().getCount());
    }
}
