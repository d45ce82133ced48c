/*
 * Adds an account of this app's account type when the system asks for one, creating it only if no
 * account of that type exists yet, and then finishes at once. The account is named after the app
 * label and has an empty password. When creation succeeds and the request carried an authenticator
 * response, the new account's name and type are returned through it.
 */
package com.misatix.android.get2clouds;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

public class XMPPAddAccountActivity extends AccountAuthenticatorActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Account account = new Account(App.getContext().getResources().getString(R.string.app_name), App.getContext().getResources().getString(R.string.bothermeAccountType));
		AccountManager amanager = AccountManager.get(App.getContext());
    	Account[] aarray = amanager.getAccountsByType(App.getContext().getResources().getString(R.string.bothermeAccountType));
    	// A second account is never added; if one is already present, the activity just finishes.
    	if(aarray.length == 0) {
    		boolean accountCreated = amanager.addAccountExplicitly(account, "", null);
    		Bundle extras = getIntent().getExtras();
		    if (extras != null) {
		      if (accountCreated) {  //Pass the new account back to the account manager
		        AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		        Bundle bres = new Bundle();
		        bres.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		        bres.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		        if(response != null) response.onResult(bres);
		      }
		    }
    	}
    	
        finish();
	}
}
