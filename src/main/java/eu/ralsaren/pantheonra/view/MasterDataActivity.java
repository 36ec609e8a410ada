/*
 * Shows a fixed list of master data sections, one per MasterDataItem, and opens the matching
 * activity when a row is tapped. Each launch passes a help URL from the help provider when one can
 * be built, then marks the row checked and records its position, which is saved and restored
 * across recreation. Creation also decides whether the empty view is shown beside the list and
 * starts ScaleService.
 */
package eu.ralsaren.pantheonra.view;

import app.util.ViewHelper;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.R;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.view.measure.MeasureActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;
import eu.ralsaren.pantheonra.view.paymenttype.PaymentTypeActivity;
import eu.ralsaren.pantheonra.view.product.ProductActivity;
import eu.ralsaren.pantheonra.view.product.ProductCategoryActivity;
import eu.ralsaren.pantheonra.view.tax.TaxActivity;
import eu.ralsaren.pantheonra.view.tax.TaxGroupActivity;
import eu.ralsaren.pantheonra.view.user.UserActivity;

import app.ui2.BaseActivity;
import app.config.AppSettings;
import eu.ralsaren.pantheonra.view.support.HelpFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MasterDataActivity extends BaseActivity {

	/**
	 * Master data entries shown in the list, each with its icon, target
	 * activity and help resource.
	 */
	private enum MasterDataItem {
		PARTNERS("Partneri", R.drawable.group, PartnerActivity.class, R.string.help_master_data_partner),

		PRODUCTS("Artikli", R.drawable.article, ProductActivity.class, R.string.help_master_data_product),

		PRODUCT_CATEGORIES("Kategorije artikala", R.drawable.calendarset, ProductCategoryActivity.class,
				R.string.help_master_data_product_category),

		MEASURES("Mjere", R.drawable.sport, MeasureActivity.class, R.string.help_master_data_measure),

		PAMENT_TYPES("Sredstva pla\u0107anja", R.drawable.wallet, PaymentTypeActivity.class,
				R.string.help_master_data_payment_type),

		TAX_GROUPS("Porezne skupine", R.drawable.tierdetail, TaxGroupActivity.class,
				R.string.help_master_data_tax_group),

		TAX("Porezi", R.drawable.tax, TaxActivity.class, R.string.help_master_data_tax),

		USERS("Korisnici", R.drawable.technician, UserActivity.class, R.string.help_master_data_user);


		/**
		 * Fallback label when no localized resource exists.
		 */
		String title;
		int iconResId;
		/**
		 * Activity class launched for this entry.
		 */
		Class targetActivity;
		/**
		 * String resource id handed to the help provider to build the help URL.
		 */
		int helpResId;

		private MasterDataItem(
				final String title, final int iconResId, final Class targetActivity, final int helpResId) {
			this.title = title;
			this.iconResId = iconResId;
			this.targetActivity = targetActivity;
			this.helpResId = helpResId;
		}

		/**
		 * Builds the resource name from the lowercase constant name, e.g. enum_product_categories,
		 * and falls back to title when getIdentifier returns 0. Locale.US keeps the lowercasing
		 * independent of the device language.
		 */
		@Override
		public String toString() {
			// use a localized "enum_<name>" string resource when one exists
			String languageKey = "enum_" + super.toString().toLowerCase(Locale.US);

			Resources res = PantheonRAApplication.getContext().getResources();
			int containedId = res.getIdentifier(languageKey, "string", PantheonRAApplication.getContext().getPackageName());
			if (containedId != 0) {
				return res.getString(containedId);
			} else {
				return title;
			}
		}
	}

	/**
	 * Inflates rows with an icon and a title, keeping the title view in the row's tag so recycled
	 * rows skip findViewById.
	 */
	class ItemAdapter extends ArrayAdapter<MasterDataItem> {

		private LayoutInflater inflater;

		public ItemAdapter(final Context context, final int resource, final List<MasterDataItem> objects) {
			super(context, resource, objects);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, final View recycled0, final ViewGroup parent) {
			View recycled = recycled0;
			TextView resultView;
			if (recycled == null) {
				recycled = inflater.inflate(R.layout.list_item_with_icon_only_text, parent, false);
				resultView = ((TextView) recycled.findViewById(R.id.title));
				recycled.setTag(resultView);
			} else {
				resultView = (TextView) recycled.getTag();
			}
			MasterDataItem curItem = getItem(position);

			// A layout without the title view leaves the row blank instead of failing.
			if (resultView != null) {
				resultView.setText(curItem.toString());
				// The icon is drawn at the left of the text as a compound drawable.
				resultView.setCompoundDrawablesWithIntrinsicBounds(curItem.iconResId, 0, 0, 0);
			}

			return recycled;
		}
	}

	private ListView listView;
	private View emptyView;
	private ItemAdapter adapter;
	/**
	 * INVALID_POSITION means no row is checked.
	 */
	private int selectedPosition = -1;
	private HelpFactory helpUrlProvider;

	/**
	 * The help provider is fetched at construction, before onCreate runs.
	 */
	public MasterDataActivity() {
		helpUrlProvider = AppSettings.getFiscalService();
	}

	private void openItem(final int position) {
		MasterDataItem curItem = adapter.getItem(position);

		// open new activity
		Intent intent = new Intent(getApplicationContext(), curItem.targetActivity);
		// Any failure while building the help URL is ignored; the activity still starts, only
		// without the helpURL extra.
		try {
			String helpURL = helpUrlProvider.getHelpUrl(curItem.helpResId);
			intent.putExtra("helpURL", helpURL);
		} catch (Exception e) {}
		startActivity(intent);

		// activate current item in list view
		setActivatedItem(position);
	}

	/**
	 * INVALID_POSITION unchecks the previously checked row; any other position is checked. The
	 * position is stored either way for onSaveInstanceState.
	 */
	private void setActivatedItem(final int position) {
		ListView lv = (ListView) findViewById(R.id.activity_master_data_settings_property_list);
		if (position == AdapterView.INVALID_POSITION) {
			if (selectedPosition != AdapterView.INVALID_POSITION) {
				ViewHelper.setItemCheckedSafely(lv, selectedPosition, false);
			}
		} else {
			ViewHelper.setItemCheckedSafely(lv, position, true);
		}

		selectedPosition = position;

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master_data_settings);

		listView = (ListView) findViewById(R.id.activity_master_data_settings_property_list);
		emptyView = findViewById(R.id.activity_master_data_settings_empty_view);
		// setup list view
		final List<MasterDataItem> elements = new ArrayList<MasterDataItem>();
		Collections.addAll(elements, MasterDataItem.values());
		adapter = new ItemAdapter(this, R.layout.list_item_with_icon_only_text, elements);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Restores the checked row only after recreation; a missing key yields INVALID_POSITION,
		// so nothing is checked.
		if (savedInstanceState != null) {
			setActivatedItem(savedInstanceState.getInt("activated_position", AdapterView.INVALID_POSITION));
		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				openItem(position);
			}
		});


		// The list is always visible; the empty view is hidden only on large screens.
		if (isLargeScreen()) {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
		}

		// Started on every creation of this activity, including recreation after rotation.
		startService(new Intent(this, ScaleService.class));
	}


	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// Only a real selection is saved; otherwise restoring falls back to INVALID_POSITION.
		if (selectedPosition != AdapterView.INVALID_POSITION) {
			outState.putInt("activated_position", selectedPosition);
		}
		super.onSaveInstanceState(outState);
	}
}
