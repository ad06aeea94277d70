/*
 * Shows a VIP screen whose message comes from stored preferences; its button either opens
 * VipContentFragment or starts an in-app purchase. onCreateView starts BillingHelper setup and
 * builds the message, and onClick decides between the two paths from unlock flags in prefs. A
 * purchase then runs through three callbacks in order: purchase finished, inventory received,
 * consume finished. Only a successful consume writes VIP_ACCESS_UNLOCKED, which lets later clicks
 * skip the purchase. purchaseSku is shared state, set in onClick and read by the first two
 * callbacks; onActivityResult hands results to the helper, and onDestroy disposes it.
 */
package com.jalriren.geekapp.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriren.geekapp.R;
import com.jalriren.geekapp.billing.BillingHelper;
import com.jalriren.geekapp.billing.BillingResult;
import com.jalriren.geekapp.billing.Inventory;
import com.jalriren.geekapp.billing.Purchase;
import com.jalriren.geekapp.constants.PrefGroup;
import com.jalriren.geekapp.constants.PrefKey;

public class VipFragment extends Fragment implements View.OnClickListener
{
	private static final String TAG = VipFragment.class.getSimpleName();
	BillingHelper billingHelper;
	
	TextView messageView = null;
	Button proceedButton = null;
	
	SharedPreferences prefs = null;
	
	/**
	 * SKU of the purchase in progress; it starts empty and is replaced on each click that takes
	 * the purchase path.
	 */
	String purchaseSku = "";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.activity_vip_main,
				container, false);
		
		getActivity().getActionBar().setTitle("VIP Zone");
		getActivity()
				.getActionBar()
				.setBackgroundDrawable(
						new ColorDrawable(Color.parseColor("#045F0E")));
		ColorDrawable colorDrawable = new ColorDrawable(getResources()
				.getColor(android.R.color.transparent));
		
		getActivity().getActionBar().setIcon(colorDrawable);
		
		prefs = getActivity().getSharedPreferences(PrefGroup.AUTH.getKey(),
				Context.MODE_PRIVATE);
		
		String base64EncodedPublicKey = getResources().getString(
				R.string.inapp_public_key);
		
		// Setup completes asynchronously, and its listener only logs the outcome without setting
		// any state.
		billingHelper = new BillingHelper(getActivity(), base64EncodedPublicKey);
		billingHelper
				.startSetup(new BillingHelper.SetupFinishedListener() {
					
					@Override
					public void onSetupFinished(BillingResult result)
					{
						if (!result.isSuccess())
						{
							Log.d(TAG, "In-app Billing setup failed: "
									+ result);
							
						}
						else
						{
							Log.d(TAG, "In-app Billing is set up OK");
							
						}
					}
					
				});
		
		messageView = (TextView)rootView.findViewById(R.id.vipMessageTV);
		// The stored text, like this default, holds a backslash followed by n rather than real
		// line breaks; the replace on the next line turns each such pair into a newline.
		String pretext = prefs.getString(PrefKey.PREMIUM_TEXT.getKey(),
				"Welcome to VIP Zone!\\n\\nIn this Zone, there are some secret tutorials. The reason for a secret tutorial section is, there are lots of people downloading this app daily. If I give these secret tutorials to every person, those methods will be exposed publicly to millions and its no more a secret. \\n\\nFor example, I have a legit money making tutorial inside the VIP Zone. If that tutorial is made public, a million users will use it and it adds competition to other users. And due to high competitions, no one can earn much. That is the reason why I have created a VIP Zone where people who are serious about this can read and use it. If you want to access it, please click the below button!");
		
		pretext = pretext.replace("\\n","\n");
		
		// The flags are stored as strings and compared with "true" ignoring case, so a missing key
		// counts as disabled.
		if (prefs.getString(PrefKey.ENABLE_DAY_UNLOCK.getKey(), "false")
				.equalsIgnoreCase("true"))
		{
			String date = prefs
					.getString(PrefKey.DAYS_LEFT.getKey(), "N/A");
			String daysLeftText = prefs.getString(
					PrefKey.DAY_UNLOCK_TEXT.getKey(), "Days left to unlock: ");
			
			daysLeftText = daysLeftText.replace("\\n","\n");
			
			// A DAYS_LEFT of "0" is replaced by the unlocked notice. Otherwise the value is
			// appended as is: "3" gives "Days left to unlock: 3", and a missing key gives "Days
			// left to unlock: N/A".
			daysLeftText += (date.equals("0") ? "CONTENTS UNLOCKED, Please proceed to read the contents" : date);
			
			messageView.setText(pretext.concat("\n\n").concat(daysLeftText));
		}
		else
		{
			messageView.setText(pretext);
			
		}
		proceedButton = (Button)rootView.findViewById(R.id.vipProceed);
		proceedButton.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.vipProceed :
				// Access is granted by the flag a successful consume writes, or by UNLOCK_VIP and
				// ENABLE_DAY_UNLOCK both being "true"; either string flag alone is not enough.
				boolean canGoDirectlyThroughNext = prefs.getBoolean(
						PrefKey.VIP_ACCESS_UNLOCKED.getKey(), false);
				
				boolean unlockVipIsTrue = prefs
						.getString(PrefKey.UNLOCK_VIP.getKey(), "false")
						.equalsIgnoreCase("true");
				
				boolean dayUnlockIsEnabled = prefs.getString(
						PrefKey.ENABLE_DAY_UNLOCK.getKey(), "false")
						.equalsIgnoreCase("true");
				
				if (canGoDirectlyThroughNext
						|| (unlockVipIsTrue && dayUnlockIsEnabled))
				{
					FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					fragmentTransaction
							.replace(R.id.frame_container,
									new VipContentFragment(),
									"VIPFragmentTag");
					// The back-stack entry lets the back button return from the content to this
					// screen.
					fragmentTransaction.addToBackStack(null);
					fragmentTransaction.commit();
				}
				else
				{
					// If PREMIUM_SKU is absent, purchaseSku becomes null and is passed on
					// unchanged.
					purchaseSku = prefs.getString(PrefKey.PREMIUM_SKU.getKey(),
							null);
					
					launchPurchase();
				}
				
				break;
		}
	}
	
	private void launchPurchase()
	{
		Log.i(TAG, "Purchasing token:- " + purchaseSku);
		try
		{
			// The request code and the extra string are fixed values handed to the helper. Any
			// exception raised while starting the flow is printed and otherwise swallowed, leaving
			// the screen as it was.
			billingHelper.launchPurchaseFlow(getActivity(),
					purchaseSku, 99875852,
					mPurchaseFinishedListener,
					"vippaymenttoken");
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The helper sees each result first, and only results it does not handle reach the
		// superclass.
		if (!billingHelper.handleActivityResult(requestCode, resultCode,
				data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result,
				Purchase purchase)
		{
			
			// A failed purchase, or a purchase for a different SKU, ends the chain silently.
			// Otherwise the inventory is queried so the purchase can be looked up and consumed.
			if (result.isFailure())
			{
				return;
			}
			
			if (!purchase.getSku().equals(purchaseSku))
			{
				return;
			}
			queryInventory();
		}
	};
	
	BillingHelper.InventoryListener mInventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onInventoryReceived(BillingResult result,
				Inventory inventory)
		{
			
			if (result.isFailure())
			{
				return;
			}
			
			// Looks up the purchase for purchaseSku in the fresh inventory and consumes it; the
			// outcome arrives in mConsumeFinishedListener.
			billingHelper.consumeAsync(
					inventory.getPurchase(purchaseSku),
					mConsumeFinishedListener);
			
		}
	};
	
	public void queryInventory()
	{
		billingHelper
				.queryInventoryAsync(mInventoryListener);
	}
	
	BillingHelper.ConsumeFinishedListener mConsumeFinishedListener = new BillingHelper.ConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase,
				BillingResult result)
		{
			
			// Only a successful consume stores the unlock. commit writes synchronously, so the
			// flag is saved before the toast appears.
			if (result.isSuccess())
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(PrefKey.VIP_ACCESS_UNLOCKED.getKey(),
						true);
				editor.commit();
				
				Toast.makeText(getActivity(),
						"Payment successful. All contents unlocked",
						Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(getActivity(),
						"Purchase Failed",
						Toast.LENGTH_SHORT).show();
			}
			
		}
	};
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		// The null check and catch guard dispose, and clearing the field afterwards keeps a
		// disposed helper from being reused.
		if (billingHelper != null)
		{
			try
			{
				billingHelper.dispose();
			} catch (Exception e)
			{
				// ignored: the helper is being discarded anyway
			}
		}
		billingHelper = null;
	}
	
}
