package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.BookingsManager;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.MultipleItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;
import it.codegen.mobile.dialogtraveller.view.FBLoginFragment;
import it.codegen.mobile.dialogtraveller.view.UserEditFragment;
import it.codegen.mobile.dialogtraveller.view.UserSignInFragment;
import it.codegen.mobile.dialogtraveller.view.UserSummaryFragment;

/**
 * The user login activity allows the user to enter their
 * email address and password or to sign-in via Facebook / Google+
 * and then to view their user account details
 */
public class UserLoginActivity extends SherlockFragmentActivity
{
	/** The {@link Context} for this activity */
	private Context context;
	/** Allows the user to log into Facebook */
	private FBLoginFragment fragmentLogin;
	/** A constant used for tracking the user-created activity */
	public static final int REQUEST_CODE_CREATE_USER = 10;
	/** Identifies the Google Login activity */
	public static final int REQUEST_CODE_GOOGLE_LOGIN = 11;
	/** The profile button */
	private ImageButton buttonProfile;
	/** The sign-out button */
	private ImageButton buttonSignout;
	/** The title text view */
	private TextView textViewTitle;
	/** The parent layout of the sign-up options */
	private LinearLayout parentSignUp;
	private ImageView buttonGoogleLogin;

	/** A {@link Handler} for this view */
	private static Handler viewHandler;

	/** A constant for tagging logs */
	private static final String TAG = "UserLoginActivity";

	/**
	 * Called when this activity is first created
	 * 
	 * @param savedInstanceState a {@link Bundle} representing
	 *        the current state of this activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The no-title window feature must be requested before setContentView, or the framework
        // throws once the content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_login);
        this.context = this;
        // This runs after setContentView so the window spans the full width but only grows as tall
        // as its content.
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.buttonProfile = (ImageButton)this.findViewById(R.id.login_button_details);
        this.buttonSignout = (ImageButton)this.findViewById(R.id.login_button_signout);
        this.parentSignUp = (LinearLayout) this.findViewById(R.id.user_login_signup_parent);
        buttonGoogleLogin = (ImageView)findViewById(R.id.buttonGoogleLogin);
        this.textViewTitle = (TextView)findViewById(R.id.acb_title_text);
        setupUI();
	}
	
	/**
	 * Sets up the user interface for this activity
	 */
	private void setupUI()
	{
		//Allow a user to sign out
		this.buttonSignout.setOnClickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	builder.setMessage("Are you sure you want to sign out?");
			    	builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
			    	{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							logout();
						}
					});
			    	builder.setNegativeButton("No", new DialogInterface.OnClickListener() 
			    	{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
						}
					});
			    	builder.show();					
				}
			});
		
		//Allow a user to view their account details
		this.buttonProfile.setOnClickListener(
			new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					//Start UserDetailsActivity
					startActivity(new Intent(context, UserDetailsActivity.class));
					// The activity finishes, so back from the details screen does not return to
					// this login screen.
					finish();
				}
			});
		
		//Start the Google login procedure
		buttonGoogleLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startGoogleAccountSelector();
			}
		});
		
		//Set up the view handler for this Activity
		UserLoginActivity.viewHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				
				// Other message codes are ignored.
				if(msg.what == 0)
				{
					showUserSummaryFragment();
				}
				else if(msg.what == 1)
				{
					showUserSignInFragment();
				}
			}
		};
		
		//Determine the fragment to show
		if(UserManager.getUser(this) == null)
		{
			//Show the login fragment
			showUserSignInFragment();
		}
		else
		{
			//Show the user summary fragment (with details)
			showUserSummaryFragment();
		}

		//Ensure that all fonts are correct for this activity
		LinearLayout topView = (LinearLayout)findViewById(R.id.login_layout_top);
		if (topView != null) {
			FontUtils.setCustomFont(topView, getAssets());
		}
		LinearLayout topView2 = (LinearLayout)findViewById(R.id.login_layout_parent);
		if (topView2 != null) {
			FontUtils.setCustomFont(topView2, getAssets());	
		}

		//Add the Facebook login fragment
		setFBLoginButton();
	}
	
	private void startGoogleAccountSelector() {
		Intent intent = new Intent(context, GoogleAccountActivity.class);
		// The Google account screen reuses REQUEST_CODE_CREATE_USER, so its result goes through
		// the create-user branch of onActivityResult: RESULT_OK shows the summary, and anything
		// else, including cancel, shows sign-in.
		startActivityForResult(intent, REQUEST_CODE_CREATE_USER);	
	}
	
	/**
	 * Log the user out of their user account and local application
	 */
	private void logout()
	{
		try
		{
			User user = UserManager.getUser(this.context);
			if (user != null) 
			{
				//Logout of Facebook if applicable (account type 1)
				if (user.getAccountType() == Constants.ACCOUNT_TYPE_FACEBOOK && this.fragmentLogin != null) 
				{
					this.fragmentLogin.logoutFBUser();
				}
				//Log out of the user account
				new UserLogoutTask().execute(user.getUsername(), user.getPassword());
			}
			
			UserEditFragment.getInstance();
			UserEditFragment.prefSelection = null;

			//Clear itinerary data
			MultipleItineraryManager.clearItineraries(this.context);
			// Bookings and itineraries belong to the signed-out user, so they are removed even
			// when no user object was found.
			BookingsManager.clearBookingIds(this.context);
			
			//Clear the User object so it knows that there is no user logged in
			UserEditFragment.logout();
		}
		catch(Exception e){}
	}
	
	/**
	 * Display the user sign-in fragment for this activity
	 */
	private void showUserSignInFragment()
	{
		//Display the Login fragment
		if(this.buttonProfile != null)
		{
			this.buttonProfile.setVisibility(View.GONE);
		}
		
		if(this.buttonSignout != null)
		{
			this.buttonSignout.setVisibility(View.GONE);
		}
		
		if (this.parentSignUp != null)
		{
			this.parentSignUp.setVisibility(View.VISIBLE);
		}
		
		//Set up the UserSignIn fragment
		UserSignInFragment.setInstance(new UserSignInFragment());
		// A fresh fragment is made on every switch, so the static instance always holds the one
		// currently shown and its handler is current.
		UserSignInFragment signInFragment = UserSignInFragment.getInstance();
		signInFragment.setHandler(UserLoginActivity.viewHandler);
		
		//Replace the existing fragment
		replaceFragment(signInFragment);
		
		//Set the title for this activity
		if(this.textViewTitle != null)
		{
			this.textViewTitle.setText("Login");
		}
	}
	
	/**
	 * Display the user summary fragment
	 */
	private void showUserSummaryFragment()
	{
		//Display the user summary
		if(this.buttonProfile != null)
		{
			this.buttonProfile.setVisibility(View.VISIBLE);
		}
		
		if(this.buttonSignout != null)
		{
			this.buttonSignout.setVisibility(View.VISIBLE);
		}
		
		if (this.parentSignUp != null)
		{
			this.parentSignUp.setVisibility(View.GONE);
		}
		
		//Set up the user summary fragment
		UserSummaryFragment.setUserSummaryFragment(new UserSummaryFragment());
		UserSummaryFragment userSummary = UserSummaryFragment.getInstance();
		// The summary fragment gets the same shared handler, so it can send message 1 to go back
		// to sign-in.
		userSummary.setHandler(UserLoginActivity.viewHandler);
		
		//Replace the existing fragment
		replaceFragment(userSummary);
				
		//Set the Title of this activity
		if (this.textViewTitle != null)
		{
			this.textViewTitle.setText("Summary");
		}
	}
	
	/**
	 * Replace the existing Fragment with the given Fragment
	 */
	private void replaceFragment(Fragment fragment)
	{
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replace removes whichever fragment was in login_content, so sign-in and summary never
		// stack.
		fragmentTransaction.replace(R.id. login_content, fragment);
		fragmentTransaction.commit();
	}
	
	/**
	 * Places the Facebook login fragment in its container
	 */
	private void setFBLoginButton()
	{
		//Replace this view using the FBLoginFragment fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		this.fragmentLogin = new FBLoginFragment();
		this.fragmentLogin.setParentHandler(viewHandler);
		// The Facebook fragment keeps the shared handler so a successful Facebook login can switch
		// the view.
		fragmentTransaction.replace(R.id.login_fragment_fb_login, this.fragmentLogin);
		fragmentTransaction.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == REQUEST_CODE_CREATE_USER){
			if (resultCode == Activity.RESULT_OK){
				// The fragment swap is posted instead of run directly. onActivityResult can arrive
				// before the activity has resumed, and committing a fragment transaction while
				// state is saved throws IllegalStateException.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						showUserSummaryFragment();
					}
				});
			} else {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						showUserSignInFragment();
					}
				});
			}
		} else {
			// For any other request code, the view follows whether a user is stored locally, not
			// the result code.
			if (UserManager.getUser(this.context) != null) 
			{
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						showUserSummaryFragment();
					}
				});
			} else {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						showUserSignInFragment();
					}
				});
			}
		}
		
		// Every result is passed on to the Facebook fragment, including ones it did not start.
		// fragmentLogin is set during onCreate, so it is not null here.
		this.fragmentLogin.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Close this activity
	 * 
	 * @param v a {@link View}
	 */
	public void close(View v)
	{
		finish();
	}
	
	/**
	* onStart is called when the activity is started
	*/
	@Override
	public void onStart()
	{
		super.onStart();
		
		// Paired with activityStop in onStop so analytics records this screen only while it is
		// visible.
		EasyTracker.getInstance().activityStart(this);
	}
	
	/* 
    * onStop is called when the activity is stopped
    */
	@Override
	public void onStop()
	{
		super.onStop();
		
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * This task signs the user out in a background thread
	 */
	private class UserLogoutTask extends AsyncTask<String, Void, Integer>
	{
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			//Display the progress dialog on the UI thread
			progressDialog = ProgressDialog.show(context, "", "Signing out...");
			progressDialog.show();
		}
	
		@Override
		protected Integer doInBackground(String... params)
		{
			//Assume we cannot sign out at this time
			Integer status = -1;
			
			//Validate the input parameters
			if(params.length >= 2)
			{
				//Extract the input parameters
				String userName = params[0];
				String password = params[1];
				
				// Only the local logout decides success.
				boolean logoutStatus = UserManager.localLogout(context);
				if (logoutStatus)
				{
					//The user has been signed out
					status = 0;
				}
				else
				{
					//The user could not be signed out
					status = -1;
				}
			}
			
			return status;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			progressDialog.dismiss();
			// On success, message 1 switches to the sign-in fragment and hides the profile and
			// sign-out buttons.
			if(result == 0)
			{
				//Display an alert to indicate that the user has been signed out
				//and switch to the sign-in view
				ToastFactory.createToast(context, "Successfully signed out", ToastFactory.TOAST_TYPE_INFORMATION);			
				viewHandler.sendEmptyMessage(1);
			}
			else
			{
				ToastFactory.createToast(context, "Unable to sign out at this time", ToastFactory.TOAST_TYPE_ERROR);
			}
		}
	}
	
	
	
}
