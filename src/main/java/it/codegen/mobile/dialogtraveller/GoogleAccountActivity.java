/*
 * Lists the names of the device accounts of type "com.google". Tapping a name builds a User with
 * the Google account type and runs UserExistTask. Its handler reply decides the outcome: 0 sets
 * RESULT_OK and finishes, and -1 opens CreateUserActivity prefilled with that name. Whatever
 * CreateUserActivity returns becomes this activity's result.
 */
package it.codegen.mobile.dialogtraveller;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserExistTask;
import it.codegen.mobile.dialogtraveller.view.UserEditFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the Google account to log in or register with; one account is checked without a choice,
 * none closes the screen.
 */
public class GoogleAccountActivity extends SherlockListActivity {

	/**
	 * Filled by getGoogleAccounts before the empty check and the adapter use it.
	 */
	private List<String> accounts;
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		accounts = new ArrayList<String>();
		getGoogleAccounts();
		if(accounts.size() <= 0){
			ToastFactory.createToast(this, "No Google accounts found to continue", ToastFactory.TOAST_TYPE_INFORMATION);
			// No result is set before finishing, so the caller receives the default
			// RESULT_CANCELED.
			finish();
		}else{
			setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, accounts));
	        ListView listView = getListView();
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
	            public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
	            	
	            	final String username = accounts.get(index);
	    			
	    			// Created inside the click handler on the main thread, so handleMessage runs
	    			// there and may finish the activity. Reply codes other than 0 and -1 do
	    			// nothing.
	    			Handler googleHandler = new Handler()
	    			{
	    				public void handleMessage(Message msg) 
	    				{
	    					super.handleMessage(msg);
	    					
	    					if(msg.what == 0)
	    					{
	    						setResult(RESULT_OK);
	    						finish();
	    					}else if(msg.what == -1){
	    						startCreateUser(username);
	    					}
	    				};
	    			};
	    			
	    			User userObj = new User();
	    			userObj.setUsername(username);
	    			// The account type matches the user type passed to CreateUserActivity in
	    			// startCreateUser.
	    			userObj.setAccountType(Constants.ACCOUNT_TYPE_GOOGLE);
	    			new UserExistTask(context, googleHandler).execute(userObj);
	            }
	        });
	        // One account needs no choice, but is checked as a tap would check it, so a known
	        // account signs in rather than being sent to sign-up.
	        if (accounts.size() == 1) {
	        	listView.performItemClick(null, 0, 0);
	        }
		}
    }
	
	/**
	 * Get Google Accounts from the phone
	 */
	private void getGoogleAccounts(){
		AccountManager am = AccountManager.get(this);
		Account[] accountlist = am.getAccountsByType("com.google");
		for (int i = 0; i < accountlist.length; i++) {
			accounts.add(accountlist[i].name);
		}
	}

	private void startCreateUser(String username){
		Intent createUserActivityIntent = new Intent(this, CreateUserActivity.class);
		// The caller's extras are copied first, so CreateUserActivity sees them alongside the
		// new-user fields added below.
		createUserActivityIntent.putExtras(this.getIntent());
		createUserActivityIntent.putExtra(UserEditFragment.INTENT_EXTRA_NEW, true);
		createUserActivityIntent.putExtra(UserEditFragment.INTENT_EXTRA_USER_TYPE, Constants.ACCOUNT_TYPE_GOOGLE);
		createUserActivityIntent.putExtra(UserEditFragment.INTENT_EXTRA_USERNAME, username);
		// The account name serves as both the username and the email.
		createUserActivityIntent.putExtra(UserEditFragment.INTENT_EXTRA_EMAIL, username);
		startActivityForResult(createUserActivityIntent, 10);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any result code is forwarded unchanged, whatever the request code, and this screen
		// closes either way.
		setResult(resultCode);
		finish();
	}
	
}
