/*
 * Shows the guide's name and a buy button. A tap asks BillingStore to buy the guide for the local
 * user's id. When that call returns false, an info dialog says the purchase failed.
 */
package com.garsavex.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.billing.BillingStore;
import com.garsavex.models.Guide;

/**
 * Offers the full guide given as the extra KEY_PURCHASABLE_ITEM for purchase through the app
 * store's billing, and tells when the purchase does not go through.
 */
public class PurchaseActivity extends AbstractFragmentActivity implements View.OnClickListener {

	public static final String KEY_PURCHASABLE_ITEM = "KEY_PURCHASABLE_ITEM";

	private Guide mGuide;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_purchase);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// Expects the extra to hold a Guide; the next line reads its name.
		mGuide = (Guide) getIntent().getSerializableExtra(KEY_PURCHASABLE_ITEM);
		((TextView) findViewById(R.id.purchase_item)).setText(getString(R.string.purchase_item, mGuide.getName()));
		findViewById(R.id.purchase_buy).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// The user id comes from UserAccountManager, which always returns the local user.
		if (!BillingStore.purchase(mGuide.getGuideId(), UserAccountManager.getInstance().getSignedInUserId())) {
			getDialogManager().showInfo(getString(R.string.purchase_title), getString(R.string.purchase_failed));
		}
	}
}
