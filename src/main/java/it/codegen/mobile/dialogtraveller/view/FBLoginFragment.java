/*
 * Runs a Facebook login/logout button and links the Facebook identity to a local user. When the
 * session opens, getUserDetails fetches the Graph user and, if no local user is stored, starts
 * UserExistTask, which replies to handler. A reply of 0 is passed to the parent, and -1 launches
 * CreateUserActivity with request code 10. onActivityResult maps that result to parent message 0
 * (success) or 1 (cancel or logout), clearing the session on a cancelled creation. parentHandler
 * must be set before any of these messages arrive. Each lifecycle override forwards to
 * UiLifecycleHelper, which is created in onCreate.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import it.codegen.mobile.dialogtraveller.CreateUserActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserExistTask;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.util.Arrays;
import java.util.List;

public class FBLoginFragment extends Fragment {

	private UiLifecycleHelper uiHelper;
	private static final String TAG = "FBLoginFragment";
	/**
	 * Holds the first user fetched; later fetches do not replace it, and only logout or a
	 * cancelled creation resets it to null.
	 */
	private GraphUser graphUser;
	public static boolean isStarted = false;
	/**
	 * A publish permission, which is why openActiveSession calls openForPublish rather than a
	 * read-only open.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private LinearLayout layoutLogin;
	/**
	 * Chooses what a tap on the button does: log in when false, log out when true.
	 */
	private boolean isLogged = false;
	/**
	 * Static, so it is shared by every instance; it is true only while a CreateUserActivity
	 * launched from here is pending.
	 */
	private static boolean isCreating = false;
	/**
	 * Receives 0 when the user is known or created, and 1 after a Facebook logout or a cancelled
	 * creation.
	 */
	private Handler parentHandler;
	private Handler handler;
	private Activity activity;
	private View view;
	/**
	 * The latest profile request's dialog. A new request dismisses the one before, and onDestroy
	 * dismisses it if the request is still pending.
	 */
	private ProgressDialog progressDialog;

	

	
	public void setParentHandler(Handler parentHandler) {
		this.parentHandler = parentHandler;
	}

	private Session.StatusCallback callback =
			new Session.StatusCallback() {
			@Override
			public void call(Session session, 
					SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
				}
			};
	
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	activity = getActivity();
	// The helper receives the same callback, so session changes it reports also reach
	// onSessionStateChange.
	uiHelper = new UiLifecycleHelper(activity, callback);
	uiHelper.onCreate(savedInstanceState);
	}
	  
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		view = inflater.inflate(R.layout.layout_fblogin, null);
		
		
		layoutLogin = (LinearLayout) view.findViewById(R.id.layout_fb_login);
		layoutLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!isLogged)
					openActiveSession(activity,true,callback,PERMISSIONS);
				else
					logoutFBUser();
			}
		});
		// Handles replies from UserExistTask. What 0 is passed straight to the parent. What -1
		// starts account creation only if graphUser is already known.
		handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
					if(msg.what==0){
						parentHandler.sendEmptyMessage(0);
					}
					else if(msg.what==-1){
						
						if(graphUser!= null){
						Intent intent = new Intent(getActivity(),CreateUserActivity.class);
	
						intent.putExtra(UserEditFragment.INTENT_EXTRA_NEW, true);
						intent.putExtra(UserEditFragment.INTENT_EXTRA_USER_TYPE, Constants.ACCOUNT_TYPE_FACEBOOK);
						intent.putExtra(UserEditFragment.INTENT_EXTRA_USERNAME, graphUser.getUsername());
						intent.putExtra(UserEditFragment.INTENT_EXTRA_FIRSTNAME, graphUser.getFirstName());
						intent.putExtra(UserEditFragment.iNTENT_EXTRA_LASTNAME, graphUser.getLastName());
												
					    // Request code 10 is the one onActivityResult intercepts instead of
					    // forwarding it to uiHelper.
					    startActivityForResult(intent, 10);
						isCreating = true;
						}
						else{
							ToastFactory.createToast(getActivity(), "Unable to retrieve user data from facebook", ToastFactory.TOAST_TYPE_ERROR);
						}
					}
			}	
			
			
		};
		return view;
	}

	/**
	 * Builds a fresh session each call. With allowLoginUI true it always opens; otherwise it opens
	 * only when a cached token was loaded, and it returns null when it does not open.
	 */
	private static Session openActiveSession(Activity activity, boolean allowLoginUI,
			Session.StatusCallback callback, List<String> permissions) {
		Session session = new Session.Builder(activity).build();
		if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) || allowLoginUI) {
			Session.OpenRequest openRequest = new Session.OpenRequest(activity);
			openRequest.setPermissions(permissions);
			openRequest.setCallback(callback);
			// SUPPRESS_SSO skips single sign-on through the installed Facebook app and uses the
			// login dialog instead.
			openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO); 
			// Registered as active before opening, so Session.getActiveSession in onResume and
			// closeActiveSession finds it.
			Session.setActiveSession(session);
			session.openForPublish(openRequest);
		}
		else{

			session = null;
		}
		return session;
	}

	public static void closeActiveSession(){
		Session session= Session.getActiveSession();
		if(session != null){
			// Also clears the cached token, so the next login prompts again instead of reopening
			// silently.
			session.closeAndClearTokenInformation();
			Log.d(TAG, "session=cleared");
		}
		

	}
	
	
	/**
	 * Any state other than open, including failures, marks the user logged out; the exception is
	 * not inspected.
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		// once the session is open, fetch the user's details
		if(session.isOpened()){
		
			Log.d(TAG, "session=open");
			isLogged = true;
		    
		    getUserDetails(session);
		}
		else{
		
			try {
				isLogged = false;
				Log.d(TAG, "session=close");
			} catch (Exception e) {
				
			}
			
		}

	}
    /**
     * Clears the local login and sends 1 to the parent only when the stored user is a Facebook
     * account.
     */
    public void logoutFBUser(){
        	closeActiveSession();
        	graphUser = null;
        	isLogged = false;
        	isCreating = false;
        	if(activity!=null){
        		  User user = UserManager.getUser(activity);
        		  if(user != null){
        		     if(user.getAccountType()==Constants.ACCOUNT_TYPE_FACEBOOK){
        			   UserManager.localLogout(activity);
        			   parentHandler.sendEmptyMessage(1);
        		      }
        		    }
        	}
    }

	

	/**
	 * Can run from both the session callback and onResume, so it dismisses any earlier dialog
	 * first; each callback dismisses only the dialog it captured.
	 */
	private void getUserDetails(Session session){
		 
	if (progressDialog != null)
		progressDialog.dismiss();
	final ProgressDialog progress = new ProgressDialog(activity);
	progressDialog = progress;
	progress.setMessage("Loading...");
	progress.show();
	
   Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
       @Override
       public void onCompleted( GraphUser user, Response response) {
        

           	progress.dismiss();
               // A null user closes the session. A second non-null user while graphUser is set
               // only dismisses the dialog.
               if (graphUser == null && user != null)  {
                   graphUser = user;
                   if (layoutLogin != null) {

                   }
                   
                   // The existence check runs only when no local user is stored yet.
                   if(activity != null&& UserManager.getUser(activity)== null){
                      User userObj = new User();
                      userObj.setUsername(graphUser.getUsername());
                      userObj.setAccountType(Constants.ACCOUNT_TYPE_FACEBOOK);                     
                      new UserExistTask(activity,handler).execute(userObj);
                     
                   }
                   
               } else if (user == null) {
                   isLogged = false;
                   closeActiveSession();
               }
          
       }
   });
	
}
	@Override
	public void onResume() {
	super.onResume();
	uiHelper.onResume();
	Session session = Session.getActiveSession();
	// Every resume with an open session fetches the profile again.
	if (session != null &&session.isOpened()) {
		isLogged = true;
        //get user details
		getUserDetails(session);
	}
	else 
		isLogged = false;
	}

	@Override
	public void onPause() {
		super.onPause();
     uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code OK from CreateUserActivity sends 0 to the parent; any other result sends 1.
		if(requestCode==10){
			if(resultCode==Activity.RESULT_OK){
			  parentHandler.sendEmptyMessage(0);
			}
			else{
				// Only a creation started from this fragment undoes the login: the local user, the
				// Facebook session and graphUser are all cleared.
				if(isCreating){
					ToastFactory.createToast(activity, "Facebook login cancelled", ToastFactory.TOAST_TYPE_INFORMATION);
	        	   UserManager.localLogout(activity);
	        	   closeActiveSession();
	        	   graphUser = null;
	        	   isCreating = false;
					 
				}
				parentHandler.sendEmptyMessage(1);
			}
		}
		else{
		uiHelper.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
    uiHelper.onDestroy();
		// Closes a dialog whose request is still pending when the fragment is destroyed.
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

}
