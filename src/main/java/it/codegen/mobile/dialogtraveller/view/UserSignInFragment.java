/*
 * Sign-in screen that validates the username and password fields, logs in on a background task and
 * reports the outcome. A successful login saves the user locally, greets them and sends message 0
 * to an optional Handler set through setHandler. Wrong credentials and errors show an alert
 * instead. The sign-up button starts CreateUserActivity prefilled with whatever was typed.
 * getInstance keeps one shared fragment in a static field, which setInstance can replace.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import it.codegen.mobile.dialogtraveller.CreateUserActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;

public class UserSignInFragment extends Fragment {
	
	private static UserSignInFragment userSignInFragment;
	private Button buttonSignIn;
	private Button buttonSignUp;
	private EditText editUsername;
	private EditText editPassword;
	private Context context;
	private User user;
	private Handler handler;
	/**
	 * Kept so onDestroy can cancel a login that is still running.
	 */
	UserLoginTask userLoginTask = null;
	
	/**
	 * Creates the shared instance on first call; later calls return the same object until
	 * setInstance replaces it.
	 */
	public static UserSignInFragment getInstance() {
		if (userSignInFragment == null) {
			userSignInFragment = new UserSignInFragment(); 
		}
		return userSignInFragment;
	}
	
	public static void setInstance(UserSignInFragment instance) {
		userSignInFragment = instance;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		context = getActivity();
		View mainView =  inflater.inflate(R.layout.fragment_user_login, container, false);
		buttonSignIn = (Button) mainView.findViewById(R.id.login_button_sign_in);
		buttonSignUp = (Button) mainView.findViewById(R.id.login_button_sign_up);
		editUsername = (EditText) mainView.findViewById(R.id.login_edit_username);
		editPassword = (EditText) mainView.findViewById(R.id.login_edit_password);
		setupUI();
		return mainView;
	}
	
	private void setupUI() {
		
		buttonSignIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				if (validate()) {
					userLoginTask = new UserLoginTask();
					// validate has already built the user field that is handed to the task.
					userLoginTask.execute(user);
				}
			}
		});
		
		buttonSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(context, CreateUserActivity.class);
				String userName = null;
				String userPassword = null;
				if (editUsername != null) {
					userName = editUsername.getText().toString();
				}
				if (editPassword != null) {
					userPassword = editPassword.getText().toString();
				}
				// The extras mark a new account of type 0 and prefill the typed credentials; the
				// activity is started with request code 10.
				intent.putExtra(UserEditFragment.INTENT_EXTRA_NEW, true);
				intent.putExtra(UserEditFragment.INTENT_EXTRA_USERNAME, userName);
				intent.putExtra(UserEditFragment.INTENT_EXTRA_PASSWORD, userPassword);
				intent.putExtra(UserEditFragment.INTENT_EXTRA_USER_TYPE, 0);
				startActivityForResult(intent, 10);
			}
		});
	}
	
	/**
	 * Builds a fresh user of account type 0 from the fields. It stops at the first bad field,
	 * marks that field with an error and focuses it. A username below its minimum length or
	 * containing a space is rejected, as is a password below its minimum length. A null field is
	 * skipped and its value left unset.
	 */
	private boolean validate() {
		
		boolean valid = true;
		user = new User();
		user.setAccountType(0);
		
		if (editUsername != null) {
			String tempData = editUsername.getText().toString();
			if (tempData.length() < Constants.USER_NAME_MIN_LENGTH ||
					tempData.contains(" ")) {
				editUsername.setError("Invalid username");
				editUsername.requestFocus();
				return false;
			} else {
				user.setUsername(tempData);
			}
		}
		
		if (editPassword != null) {
			String tempData = editPassword.getText().toString();
			if (tempData.length() < Constants.USER_PASSWORD_MIN_LENGTH) {
				editPassword.setError("Invalid password");
				editPassword.requestFocus();
				return false;
			} else {
				user.setPassword(tempData);
			}
		}
		
		return valid;
	}
	
	/*
	 * Return 
	 * 0 for success
	 * 1 for invalid user credentials
	 * -1 for error
	 */
	private int login(User user) {
		// Stays -1 when user is null; otherwise the code from the online load is returned
		// unchanged.
		int result = -1;
		if (user != null) {
			result = UserManager.loadUserOnline(context, user);
		}
		return result;
	}
	
	private void showMessageDialog(String message) {
		if (context != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	@Override
	public void onDestroy() {
		if (userLoginTask != null) {
			userLoginTask.cancel(true);
		}
		super.onDestroy();
	}

	private class UserLoginTask extends AsyncTask<User, Void, Integer> {
		
		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(context, "", "Signing in...");
			progressDialog.show();
		}
		
		@Override
		protected Integer doInBackground(User... params) {
			// With no argument the task reports -1, which onPostExecute shows as an error.
			int processResult = -1;
			if (params.length >= 1) {
				User user = params[0];
				processResult = login(user);
			}
			return processResult;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Negative results show the error alert, 0 and 1 follow the codes documented on login,
			// and any other non-negative value shows nothing.
			if (result >= 0) {
					
				if (result == 0) {
					// success
					if (context != null) {
						// The user is saved before being read back for the greeting; a null first
						// name falls back to the generic message.
						UserManager.saveUserLocal(context, false);	
					}
					String userName = UserManager.getUser(context).getFirstName();
					if (userName != null) {
						ToastFactory.createToast(context, "Welcome " + userName, ToastFactory.TOAST_TYPE_INFORMATION);
					} else {
						ToastFactory.createToast(context, "Successfully signed in", ToastFactory.TOAST_TYPE_INFORMATION);
					}
					
					if (handler != null) {
						// Empty message 0 tells the owner that sign-in succeeded.
						handler.sendEmptyMessage(0);
					}
				} else if (result == 1) {
					showMessageDialog("The username or password you've entered is incorrect.");
				}
			} else {
				showMessageDialog("Unable to login at this time");
			}
		}
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
}
