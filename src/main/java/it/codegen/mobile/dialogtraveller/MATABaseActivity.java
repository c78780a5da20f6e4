package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Base of the app's menu screens: an ABS fragment activity whose action bar shows the screen's
 * title beside a button that slides the shared side menu (MenuFragment) in and out. The screen's
 * layout is put into a frame that also holds the menu; the menu fragment is made by class name the
 * first time it is shown. Screens with a map keep the MapActivity hook isRouteDisplayed().
 */
public abstract class MATABaseActivity extends SherlockFragmentActivity {

	private static final String MENU_FRAGMENT = "it.codegen.mobile.dialogtraveller.MenuFragment";

	private View menuContainer;
	private View contentContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the subclass's onCreate goes on, which may look up acb_title_text.
		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_left, null);
		((TextView) actionBarView.findViewById(R.id.acb_title_text)).setText(getTitle());
		actionBarView.findViewById(R.id.acb_slide_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarView);
	}

	@Override
	public void setContentView(int layoutResID) {
		ViewGroup frame = (ViewGroup) getLayoutInflater().inflate(R.layout.mata_base, null);
		menuContainer = frame.findViewById(R.id.mata_base_menu);
		contentContainer = frame.findViewById(R.id.mata_base_content);
		getLayoutInflater().inflate(layoutResID, (ViewGroup) contentContainer, true);
		super.setContentView(frame);
	}

	/**
	 * Opens the side menu beside the content (moving the content aside), or closes it.
	 */
	public void toggle() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		if (fragmentManager.findFragmentById(R.id.mata_base_menu) == null) {
			fragmentManager.beginTransaction().add(R.id.mata_base_menu, Fragment.instantiate(this, MENU_FRAGMENT)).commit();
			fragmentManager.executePendingTransactions();
		}
		boolean open = menuContainer.getVisibility() != View.VISIBLE;
		menuContainer.setVisibility(open ? View.VISIBLE : View.GONE);
		contentContainer.setTranslationX(open ? menuContainer.getLayoutParams().width : 0);
		if (!open) {
			// The menu's search box may have opened the keyboard.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(menuContainer.getWindowToken(), 0);
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
}
