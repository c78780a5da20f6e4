/*
 * Alternative sliding menu whose rows come from SlidingMenuAdapter in a ListView rather than fixed
 * layout rows; the search field is looked up only so the keyboard can be hidden, with no submit
 * handling in this class.
 */
package it.codegen.mobile.dialogtraveller;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import it.codegen.mobile.dialogtraveller.adapters.SlidingMenuAdapter;

public class MenuFragment2 extends Fragment {

	private EditText searchField;
	private ListView menuListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.menu_fragment2, container, false);

		searchField = (EditText)rootView.findViewById(R.id.slide_menu_search);
		menuListView = (ListView)rootView.findViewById(R.id.sliding_menu_list_view);

		SlidingMenuAdapter menuAdapter = new SlidingMenuAdapter(getActivity());
		menuListView.setAdapter(menuAdapter);

		return rootView;
	}


	/**
	 * Hides the soft keyboard for the search field's window, as MenuFragment does, and only logs
	 * any failure, including a missing activity.
	 */
	public void hideKeyboard(){
		if (searchField != null){
			try{
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
