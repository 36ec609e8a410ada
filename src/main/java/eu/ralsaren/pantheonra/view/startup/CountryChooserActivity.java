/*
 * Lets the user pick a country from a spinner, saves it in the app settings, switches the app
 * locale when the current one doesn't match that country, then opens the home screen and closes
 * itself. The country list and its display names are built once, in static initializers, in the
 * same order. Because of that, a spinner position indexes both arrays alike. onCreate wires the
 * spinner and the continue button, and the click handler passes the selected Country to
 * switchLanguage.
 */
package eu.ralsaren.pantheonra.view.startup;

import app.enums.OperatorSettings;
import app.config.AppSettings;
import app.enums.Country;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.LanguageUtil;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;

import java.util.Locale;

public class CountryChooserActivity extends Activity {

    /**
     * Limited to one country under one default operator setting; otherwise every Country constant,
     * in declaration order.
     */
    private static Country[] countries;

    static {
        if (OperatorSettings.defaultOperator == OperatorSettings.Operator.TELEKOM_A1) {
            countries = new Country[]{Country.SLOVENIA};
        } else {
            countries = Country.values();
        }
    }

    /**
     * Sized from countries, so this must stay after the static block that fills countries; static
     * initializers run in text order.
     */
    private static String[] countryNames = new String[countries.length];

    static {
        for (int i = 0; i < countries.length; i++) {
            // The upper-cased toString of each country, so index i here names countries[i].
            countryNames[i] = countries[i].toString().toUpperCase();
        }
    }

    /**
     * Replaces only the bottom padding with the system-bar inset, keeps the other three paddings,
     * and returns the insets unconsumed.
     */
    private static WindowInsets applyBottomInset(View v, WindowInsets insets) {
        int bottom = insets.getInsets(WindowInsets.Type.systemBars()).bottom;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
        return insets;
    }

    private void switchLanguage(Country country) {
        // Saved before any locale check, so the choice is kept even when no reload is needed.
        AppSettings.setCountry(country, true);
        String targetLanguage;
        switch (country) {
            case SLOVENIA:
                targetLanguage = "sl";
                break;
            case CROATIA:
                targetLanguage = "hr";
                break;
            case SERBIA:
                targetLanguage = "sr";
                break;
            case KOSOVO:
                targetLanguage = "sq";
                break;
            case MONTENEGRO:
                targetLanguage = "sr_ME";
                break;
            default:
                // default fallback
                targetLanguage = "en";
                break;
        }
        final Locale current = LanguageUtil.getLocale(this);

        // Reloads when there is no locale, when the language part differs, or when the Montenegro
        // variant differs. For example, target "sr_ME" against a current sr-RS locale has the same
        // language "sr", but "RS" is not "ME" while the target ends with "_ME". The two booleans
        // differ, so the locale changes.
        if (current == null || !current.getLanguage().equals(targetLanguage.split("_")[0])
                || current.getCountry().equals("ME") != targetLanguage.endsWith("_ME")) {
            // different language, we need to reload
            final PantheonRAApplication app = (PantheonRAApplication) PantheonRAApplication
                    .getContext();
            // "sr_ME" splits into "sr" and "ME" and builds a language-plus-region Locale; one-part
            // tags such as "hr" build a language-only Locale.
            String[] parts = targetLanguage.split("_");
            if (parts.length > 1) {
                LanguageUtil.setLocale(this, new Locale(parts[0], parts[1].toUpperCase()));
            } else {
                LanguageUtil.setLocale(this, new Locale(targetLanguage));
            }
            // Pushes the new locale into the application's configuration so screens opened
            // afterwards use it.
            LanguageUtil.updateConfig(app, app.getBaseContext().getResources().getConfiguration());
        }

        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    protected void installInsetsListener(View root) {
        if (root == null) {
            return;
        }
        // Only API 35 and up get the listener; older versions keep the layout's own padding.
        if (Build.VERSION.SDK_INT >= 35) {
            root.setOnApplyWindowInsetsListener((v, insets) -> applyBottomInset(v, insets));
            // Asks for an insets pass at once, so the padding is applied without waiting for a
            // later layout change.
            root.requestApplyInsets();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_country);

        final View controller = this.findViewById(android.R.id.content);
        // The insets listener goes on the first child of the content frame, which is the root of
        // the inflated layout.
        if (controller instanceof ViewGroup) {
            var root = (ViewGroup)controller;
            if (root.getChildCount() > 0) {
                installInsetsListener(root.getChildAt(0));
            }
        }

        final Spinner spinner = findViewById(R.id.country_selector);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_item,
                CountryChooserActivity.countryNames);
        adapter.setDropDownViewResource(R.layout.layout_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        final Button cancel_button = findViewById(R.id.continue_button);
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position indexes countries directly because countryNames was built
                // from it in the same order.
                Country selected = CountryChooserActivity.countries[spinner.getSelectedItemPosition()];
                switchLanguage(selected);
            }
        });
    }

}
