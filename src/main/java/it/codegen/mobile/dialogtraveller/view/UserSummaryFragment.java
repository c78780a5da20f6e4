package it.codegen.mobile.dialogtraveller.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;

/**
 * A {@link Fragment} that provides the UI for displaying user information
 */
public class UserSummaryFragment extends Fragment {
    /** Static instance of the {@link UserSummaryFragment} */
    private static UserSummaryFragment userSummaryFragment;

    /** {@link User} instance for which the summary fragment is displaying information */
    private User user;

    /** Context of parent activity */
    private Context context;

    /** Handler used by parent {@link Activity} to receive notifications */
    private Handler handler;

    /**
     * Sets the static {@link UserSummaryFragment} instance so that we maintain a single
     * {@link UserSummaryFragment} instance
     * 
     * @param fragment {@link UserSummaryFragment} instance to set as Fragment
     */
    public static void setUserSummaryFragment(UserSummaryFragment fragment) {
	userSummaryFragment = fragment;
    }

    /**
     * Creates a new view to be rendered on the device UI
     * 
     * @param inflater {@link LayoutInflater} instance used to construct the View
     * @param container {@link ViewGroup} parent container for the view to be inflated
     * @param savedInstanceState {@link Bundle} that was restored from previous instance
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	/* Inflate the main view */
	View mainView = inflater.inflate(R.layout.fragment_user_summary, container, false);

	// The fragment reads its context and user on every view creation, so a user saved or cleared
	// since the last display is picked up here.
	context = getActivity();
	user = UserManager.getUser(context);

	if (user != null) {
	    setupUI(mainView);
	} else {
	    // Returning null leaves the fragment with no view at all, so nothing is shown when no user
	    // is stored; setupUI is never reached with a null user.
	    return null;
	}

	return mainView;
    }

    /**
     * Sets up the UI by populating all views
     * 
     * @param v View inflated
     */
    private void setupUI(View v) {
	/* Get the views on the fragment layout */
	LinearLayout layoutName = (LinearLayout) v.findViewById(R.id.user_sum_name_layout);
	LinearLayout layoutPhone = (LinearLayout) v.findViewById(R.id.user_sum_phone_layout);
	LinearLayout layoutEmail = (LinearLayout) v.findViewById(R.id.user_sum_email_layout);
	LinearLayout layoutAddress = (LinearLayout) v.findViewById(R.id.user_sum_address_layout);
	LinearLayout layoutID = (LinearLayout) v.findViewById(R.id.user_sum_id_layout);
	LinearLayout layoutType = (LinearLayout) v.findViewById(R.id.user_sum_type_layout);

	TextView textName = (TextView) v.findViewById(R.id.user_sum_name);
	TextView textPhone = (TextView) v.findViewById(R.id.user_sum_phone);
	TextView textEmail = (TextView) v.findViewById(R.id.user_sum_email);
	TextView textAddress = (TextView) v.findViewById(R.id.user_sum_address);
	TextView textID = (TextView) v.findViewById(R.id.user_sum_id);
	TextView textType = (TextView) v.findViewById(R.id.user_sum_type);

	/* Name setup */
	if (user.getFirstName() != null) {
	    // Visibility is set on both branches so a reused view never keeps a row from a previous
	    // user.
	    layoutName.setVisibility(LinearLayout.VISIBLE);
	    StringBuilder sb = new StringBuilder();
	    if (user.getTitle() != null) {
		// A title of "Mr" gives "Mr. "; the full line is built only when a first name exists, so a
		// title or last name alone hides the name row.
		sb.append(user.getTitle() + ". ");
	    }

	    // A trailing space is always added after the first name, so a missing last name leaves a
	    // space at the end, e.g. "Mr. John ".
	    sb.append(user.getFirstName() + " ");

	    if (user.getLastName() != null) {
		sb.append(user.getLastName());
	    }
	    textName.setText(sb.toString());
	} else {
	    layoutName.setVisibility(LinearLayout.GONE);
	}

	/* Phone setup */
	if (user.getPhone() != null) {
	    layoutPhone.setVisibility(LinearLayout.VISIBLE);
	    textPhone.setText(user.getPhone());
	} else {
	    layoutPhone.setVisibility(LinearLayout.GONE);
	}

	/* Email setup */
	if (user.getEmail() != null) {
	    layoutEmail.setVisibility(LinearLayout.VISIBLE);
	    textEmail.setText(user.getEmail());
	} else {
	    layoutEmail.setVisibility(LinearLayout.GONE);
	}

	/* Address setup */
	if (user.getStreetAddress() != null || user.getCity() != null || user.getCountry() != null
		|| user.getPostalCode() != null) {
	    layoutAddress.setVisibility(LinearLayout.VISIBLE);
	    StringBuilder sb = new StringBuilder();
	    if (user.getStreetAddress() != null) {
		sb.append(user.getStreetAddress() + ",\n");
	    }

	    if (user.getCity() != null) {
		sb.append(user.getCity() + ",\n");
	    }

	    if (user.getCountry() != null) {
		sb.append(user.getCountry() + ".\n");
	    }

	    if (user.getPostalCode() != null) {
		sb.append(user.getPostalCode());
	    }
	    textAddress.setText(sb.toString());
	} else {
	    layoutAddress.setVisibility(LinearLayout.GONE);
	}

	/* ID setup */
	if (user.getIdNumber() != null) {
	    layoutID.setVisibility(LinearLayout.VISIBLE);
	    textID.setText(user.getIdNumber());
	} else {
	    layoutID.setVisibility(LinearLayout.GONE);
	}

	/* Traveller type setup */
	if (user.getTravellerType() != null) {
	    layoutType.setVisibility(LinearLayout.VISIBLE);
	    textType.setText(user.getTravellerType());
	} else {
	    layoutType.setVisibility(LinearLayout.GONE);
	}
    }

    /**
     * Returns the static instance of the {@link UserSummaryFragment}, or create a new one in case no one
     * exists
     * 
     * @return {@link UserSummaryFragment} instance
     */
    public static UserSummaryFragment getInstance() {
	/* If a UserSummaryFragment does not exist, create new one and return it */
	if (userSummaryFragment == null) {
	    // The fragment is created lazily and then reused, so every caller shares the same user,
	    // context and handler fields until setUserSummaryFragment replaces it.
	    userSummaryFragment = new UserSummaryFragment();
	}

	return userSummaryFragment;
    }

    /**
     * Returns the current Handler used to send notifications to parent {@link Activity}
     * 
     * @return Current Handler
     */
    public Handler getHandler() {
	return handler;
    }

    /**
     * Sets the Handler used to send notification to parent {@link Activity}
     * 
     * @param handler Handler instance used to send notifications to parent Activity
     */
    public void setHandler(Handler handler) {
	this.handler = handler;
    }

    /**
     * Task used to perform user logout
     */
    private class UserLogoutTask extends AsyncTask<String, Void, Integer> {
	/** Dialog that will show the action being taken */
	ProgressDialog progressDialog;

	/**
	 * Displays a progress dialog during sign out
	 */
	@Override
	protected void onPreExecute() {
	    super.onPreExecute();
	    // The dialog uses the fragment's context field, so onCreateView must have run before this
	    // task is executed.
	    progressDialog = ProgressDialog.show(context, "", "Signing out...");
	    progressDialog.show();
	}

	/**
	 * Performs user logout
	 */
	@Override
	protected Integer doInBackground(String... params) {
	    /* Result when not enough parameters are given */
	    int result = -1;

	    /* Get the necessary information from input parameters */
	    if (params.length >= 2) {
		// At least two parameters are required or the task returns -1 without logging out; the
		// username and password are read but only the context is passed on.
		String username = params[0];
		String password = params[1];

		result = UserManager.logoutUserOnline(context);
	    }

	    return result;
	}

	/**
	 * Hides the progress dialog and displays success or error toast based on the result of the
	 * task
	 */
	@Override
	protected void onPostExecute(Integer result) {
	    super.onPostExecute(result);
	    // The dialog is dismissed before the result is checked so it closes whether sign-out
	    // succeeded or not.
	    progressDialog.dismiss();
	    // Only a result of 0 counts as success; any other value, including the -1 for too few
	    // parameters, shows the error toast.
	    if (result == 0) {
		ToastFactory.createToast(context, "Successfully signed out", ToastFactory.TOAST_TYPE_INFORMATION);

		/* Notify the parent activity of the logout through its handler */
		handler.sendEmptyMessage(1);
	    } else {
		ToastFactory.createToast(context, "Unable to sign out at this time", ToastFactory.TOAST_TYPE_ERROR);
	    }
	}
    }
}
