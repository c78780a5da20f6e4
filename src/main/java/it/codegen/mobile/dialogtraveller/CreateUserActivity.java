package it.codegen.mobile.dialogtraveller;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.codegen.mobile.dialogtraveller.view.UserEditFragment;

/**
 * Sign-up of a new own, Facebook or Google user: hosts the UserEditFragment form, given the
 * extras this activity was started with (UserEditFragment.INTENT_EXTRA_*). The form registers the
 * user through UserManager, which keeps and saves it, and finishes with RESULT_OK; backing out
 * leaves RESULT_CANCELED.
 */
public class CreateUserActivity extends SherlockFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_user);
		setTitle("Sign up");

		if (savedInstanceState == null) {
			UserEditFragment fragment = new UserEditFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.create_user_content, fragment).commit();
		}
	}
}
