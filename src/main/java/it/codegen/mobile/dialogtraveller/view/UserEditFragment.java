/*
 * Builds the form in onCreateView, which reads the arguments to choose sign-up or edit mode and
 * fills the fields from those arguments or from the user UserManager holds. The save button runs
 * validate, then readForm turns the fields into a User, and SaveUserTask sends it in the
 * background and handles the service's result code back on the UI thread. The static prefSelection
 * links rebuilt views: the spinner listener writes it, and the next onCreateView prefers it to the
 * stored traveller type. The instance from getInstance lasts until logout clears it.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;

/**
 * The user's details form. As the shared instance it is the "Details" page of
 * UserDetailsActivity and saves the signed-in user's changes; given arguments with
 * INTENT_EXTRA_NEW (the extras CreateUserActivity was started with) it is the sign-up form,
 * prefilled from those extras, and registers a new own (0), Facebook (1) or Google (2) user.
 */
public class UserEditFragment extends SherlockFragment {

	/**
	 * Argument keys read in onCreateView. All but INTENT_EXTRA_NEW are read only when that flag is
	 * true.
	 */
	public static final String INTENT_EXTRA_NEW = "NEW";
	public static final String INTENT_EXTRA_USER_TYPE = "USER_TYPE";
	public static final String INTENT_EXTRA_USERNAME = "USERNAME";
	public static final String INTENT_EXTRA_PASSWORD = "PASSWORD";
	public static final String INTENT_EXTRA_FIRSTNAME = "FIRSTNAME";
	public static final String iNTENT_EXTRA_LASTNAME = "LASTNAME";
	public static final String INTENT_EXTRA_EMAIL = "EMAIL";

	/**
	 * The traveller type picked on the form, kept while the pager rebuilds the page; cleared on
	 * sign-out.
	 */
	public static String prefSelection;

	/**
	 * The instance handed out by getInstance. Being static, it outlives each view it builds, so
	 * onCreateView rebinds every field on each call.
	 */
	private static UserEditFragment userEditFragment;

	/**
	 * Set from the arguments in every onCreateView. validate, readForm and SaveUserTask read it to
	 * pick between sign-up and update behaviour.
	 */
	private boolean isNew;
	/**
	 * Read from the arguments only in sign-up mode. 0 keeps the password field and its check; any
	 * other value hides the field and skips the check.
	 */
	private int userType;
	/**
	 * Application context taken in onCreateView. It is used for UserManager calls and for toasts,
	 * including in onPostExecute.
	 */
	private Context context;
	private EditText editUsername, editPassword, editTitle, editFirstName, editLastName,
			editEmail, editPhone, editStreet, editCity, editCountry, editPostalCode, editIdNumber;
	private Spinner spinnerType;
	/**
	 * Traveller type names in the spinner's order. A spinner position indexes this array, both in
	 * the listener and in readForm.
	 */
	private String[] travellerTypes;

	/**
	 * Creates the instance on the first call. Later calls return that same object until logout
	 * sets the field back to null.
	 */
	public static UserEditFragment getInstance() {
		if (userEditFragment == null) {
			userEditFragment = new UserEditFragment();
		}
		return userEditFragment;
	}

	/**
	 * Drops the signed-out user's page, so the next user's details page is built afresh.
	 */
	public static void logout() {
		userEditFragment = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity().getApplicationContext();
		View view = inflater.inflate(R.layout.fragment_user_edit, container, false);
		editUsername = (EditText) view.findViewById(R.id.user_edit_username);
		editPassword = (EditText) view.findViewById(R.id.user_edit_password);
		editTitle = (EditText) view.findViewById(R.id.user_edit_title);
		editFirstName = (EditText) view.findViewById(R.id.user_edit_firstname);
		editLastName = (EditText) view.findViewById(R.id.user_edit_lastname);
		editEmail = (EditText) view.findViewById(R.id.user_edit_email);
		editPhone = (EditText) view.findViewById(R.id.user_edit_phone);
		editStreet = (EditText) view.findViewById(R.id.user_edit_street);
		editCity = (EditText) view.findViewById(R.id.user_edit_city);
		editCountry = (EditText) view.findViewById(R.id.user_edit_country);
		editPostalCode = (EditText) view.findViewById(R.id.user_edit_postalcode);
		editIdNumber = (EditText) view.findViewById(R.id.user_edit_idnumber);
		spinnerType = (Spinner) view.findViewById(R.id.user_edit_travellertype);
		Button buttonSave = (Button) view.findViewById(R.id.user_edit_button);

		travellerTypes = getResources().getStringArray(R.array.traveller_types);
		spinnerType.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, travellerTypes));

		// The shared instance from getInstance has no arguments, so isNew is false and the edit
		// branch runs.
		Bundle args = getArguments();
		isNew = args != null && args.getBoolean(INTENT_EXTRA_NEW, false);
		String travellerType = null;
		if (isNew) {
			// Defaults to 0 when the key is missing, which gives the own-account form with a
			// password.
			userType = args.getInt(INTENT_EXTRA_USER_TYPE, 0);
			editUsername.setText(args.getString(INTENT_EXTRA_USERNAME));
			editPassword.setText(args.getString(INTENT_EXTRA_PASSWORD));
			editFirstName.setText(args.getString(INTENT_EXTRA_FIRSTNAME));
			editLastName.setText(args.getString(iNTENT_EXTRA_LASTNAME));
			editEmail.setText(args.getString(INTENT_EXTRA_EMAIL));
			// Facebook and Google users sign in through their account: no password, and the name
			// the account gave is kept.
			if (userType != 0) {
				view.findViewById(R.id.user_edit_password_layout).setVisibility(View.GONE);
				// The username stays editable only when the account supplied none. An empty
				// prefill stays editable; a prefilled name is locked.
				editUsername.setEnabled(editUsername.length() == 0);
			}
			buttonSave.setText("Sign up");
		} else {
			// With no stored user the fields stay empty, but the form is still in edit mode, with
			// the username locked and the password hidden.
			User user = UserManager.getUser(context);
			if (user != null) {
				editUsername.setText(user.getUsername());
				editTitle.setText(user.getTitle());
				editFirstName.setText(user.getFirstName());
				editLastName.setText(user.getLastName());
				editEmail.setText(user.getEmail());
				editPhone.setText(user.getPhone());
				editStreet.setText(user.getStreetAddress());
				editCity.setText(user.getCity());
				editCountry.setText(user.getCountry());
				editPostalCode.setText(user.getPostalCode());
				editIdNumber.setText(user.getIdNumber());
				travellerType = user.getTravellerType();
			}
			// The username can't be changed here; readForm takes it from the stored user in any
			// case.
			editUsername.setEnabled(false);
			view.findViewById(R.id.user_edit_password_layout).setVisibility(View.GONE);
			buttonSave.setText("Save");
		}
		// A choice kept in the static field wins over the stored traveller type, so an unsaved
		// pick survives the page being rebuilt.
		if (prefSelection != null) {
			travellerType = prefSelection;
		}
		// Looks for the type's position by equality, with no break, so a name listed twice selects
		// its later position. With no match, for example a null type, the spinner keeps its
		// current selection.
		for (int i = 0; i < travellerTypes.length; i++) {
			if (travellerTypes[i].equals(travellerType)) {
				spinnerType.setSelection(i);
			}
		}
		spinnerType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Keeps the choice statically. Only logout clears it.
				prefSelection = travellerTypes[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// readForm runs here on the UI thread before execute, so the background task
				// receives a finished User and never reads the views.
				if (validate()) {
					new SaveUserTask().execute(readForm());
				}
			}
		});
		FontUtils.setCustomFont(view, getActivity().getAssets());
		return view;
	}

	/**
	 * A new user's username (no spaces) and an own account's password need their minimum
	 * lengths, as on the sign-in form.
	 */
	private boolean validate() {
		// Edit mode has nothing to check: the username is locked and the password hidden.
		if (isNew) {
			String username = editUsername.getText().toString();
			// A space fails whatever the minimum is, for example "a b".
			if (username.length() < Constants.USER_NAME_MIN_LENGTH || username.contains(" ")) {
				editUsername.setError("Invalid username");
				editUsername.requestFocus();
				return false;
			}
			// Only own accounts (type 0) are checked, because the other types hide the password
			// field.
			if (userType == 0
					&& editPassword.getText().length() < Constants.USER_PASSWORD_MIN_LENGTH) {
				editPassword.setError("Invalid password");
				editPassword.requestFocus();
				return false;
			}
		}
		return true;
	}

	/**
	 * A new user from the form, or a copy of the signed-in user with the form's details.
	 */
	private User readForm() {
		User user = new User();
		if (isNew) {
			user.setUsername(editUsername.getText().toString());
			if (userType == 0) {
				user.setPassword(editPassword.getText().toString());
			}
			user.setAccountType(userType);
		} else {
			// Id, username, password and account type come from the stored user, not the form, so
			// an update never changes them.
			User current = UserManager.getUser(context);
			user.setUserId(current.getUserId());
			user.setUsername(current.getUsername());
			user.setPassword(current.getPassword());
			user.setAccountType(current.getAccountType());
		}
		user.setTitle(text(editTitle));
		user.setFirstName(text(editFirstName));
		user.setLastName(text(editLastName));
		user.setEmail(text(editEmail));
		user.setPhone(text(editPhone));
		user.setStreetAddress(text(editStreet));
		user.setCity(text(editCity));
		user.setCountry(text(editCountry));
		user.setPostalCode(text(editPostalCode));
		user.setIdNumber(text(editIdNumber));
		user.setTravellerType(travellerTypes[spinnerType.getSelectedItemPosition()]);
		return user;
	}

	/**
	 * Empty fields stay null, so the summary hides their rows.
	 */
	private String text(EditText edit) {
		// Trimmed first, so "   " becomes null just as "" does.
		String value = edit.getText().toString().trim();
		return value.length() == 0 ? null : value;
	}

	private void showMessageDialog(String message) {
		// If the fragment has left its activity by the time the task finishes, getActivity is null
		// and the message is dropped.
		if (getActivity() != null) {
			new AlertDialog.Builder(getActivity()).setMessage(message)
					.setPositiveButton("OK", null).show();
		}
	}

	/**
	 * Registers the new user (UserManager keeps and saves it) or saves the details online and
	 * then locally. Result 0 is success; -2 and -3 are the service's "username taken" and "too
	 * short" codes.
	 */
	private class SaveUserTask extends AsyncTask<User, Void, Integer> {

		/**
		 * Shown in onPreExecute and dismissed first in onPostExecute, before any result is
		 * handled.
		 */
		ProgressDialog progressDialog;
		/**
		 * Kept from doInBackground so onPostExecute can greet by name and save this exact object.
		 */
		User user;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getActivity(), "", isNew ? "Signing up..."
					: "Saving...");
		}

		@Override
		protected Integer doInBackground(User... params) {
			user = params[0];
			if (isNew) {
				// Returns the service's code as it is: 0, -2, -3 or any other failure.
				return UserManager.doUserOnline(context, user, "create_user");
			}
			// The update's true or false becomes 0 or -1, so a failed update always reaches the
			// generic message.
			return UserManager.doUserUpdateOnline(context, user, "update_user") ? 0 : -1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			progressDialog.dismiss();
			if (result == 0) {
				if (isNew) {
					ToastFactory.createToast(context, "Welcome "
							+ (user.getFirstName() != null ? user.getFirstName() : user.getUsername()));
					// RESULT_OK tells the activity that started the sign-up that it succeeded,
					// before this one closes.
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				} else {
					// readForm does not copy itineraries, so they are taken from the stored user
					// before setUser replaces it and saveUserLocal writes it to the phone.
					user.setItineraries(UserManager.getUser(context).getItineraries());
					UserManager.setUser(user);
					UserManager.saveUserLocal(context, false);
					ToastFactory.createToast(context, "Your details have been saved");
				}
			} else if (result == -2) {
				// The error is placed on the username field so the user can type another name
				// straight away.
				editUsername.setError("This username is already taken");
				editUsername.requestFocus();
			} else if (result == -3) {
				showMessageDialog("The username and the password need at least "
						+ Constants.USER_NAME_MIN_LENGTH + " characters.");
			} else {
				showMessageDialog(isNew ? "Unable to sign up at this time"
						: "Unable to save your details at this time");
			}
		}
	}
}
