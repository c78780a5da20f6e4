/*
 * Shows the user's saved itineraries in a list and lets them be added, renamed, duplicated,
 * deleted, opened in ItineraryPlanner and synchronized online. setupUI copies the stored list from
 * MultipleItineraryManager into itineraryList. If loadPlan can read a non-empty day list from a
 * file, it puts an "Active" entry first. setupList then builds a fresh adapter and wires the
 * delete, duplicate and rename listeners. Every edit sets the manager's modified flag and clears
 * its updated flag, and sync reads those flags to choose between uploading and downloading.
 * Opening a stored itinerary lends its days to the shared ItineraryManager.INSTANCE day list, and
 * onActivityResult copies them back.
 */
package it.codegen.mobile.dialogtraveller.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.ItineraryPlanner;
import it.codegen.mobile.dialogtraveller.MATABaseActivity;
import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.adapters.ItinerariesListAdapter;
import it.codegen.mobile.dialogtraveller.adapters.ItineraryDaysAdapter;
import it.codegen.mobile.dialogtraveller.objects.HotelResultObject;
import it.codegen.mobile.dialogtraveller.objects.Itinerary;
import it.codegen.mobile.dialogtraveller.objects.ItineraryDay;
import it.codegen.mobile.dialogtraveller.objects.ResultObject;
import it.codegen.mobile.dialogtraveller.objects.User;
import it.codegen.mobile.dialogtraveller.util.Constants;
import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.ItineraryManager;
import it.codegen.mobile.dialogtraveller.util.MultipleItineraryManager;
import it.codegen.mobile.dialogtraveller.util.ToastFactory;
import it.codegen.mobile.dialogtraveller.util.UserManager;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class ItineraryFragment extends SherlockFragment 
{	
	/**
	 * Item ids given to the menu entries in onCreateOptionsMenu and matched again in
	 * onOptionsItemSelected.
	 */
	private static final int ADD_MENU = 10;
	private static final int REMOVE_MENU = 11;
	private static final int SYNC_MENU = 12;
	
	/**
	 * Only REQUEST_CODE_ITINERARY_PLANNER is handled in onActivityResult; a result for the _NORMAL
	 * code, which is used for the Active entry, is ignored.
	 */
	private static final int REQUEST_CODE_ITINERARY_PLANNER = 100;
	private static final int REQUEST_CODE_ITINERARY_PLANNER_NORMAL = 101;
	
	private static final String ERROR_NO_RECORDS = "No saved itineraries found";
	private static final String ERROR_CONNECTION = "Could not retrieve itineraries at this time";	

	private MenuItem addMenu;
	private MenuItem syncMenu;
	private MenuItem removeMenu;

	/**
	 * Single shared instance handed out by getInstance, so the list and the flags below survive
	 * between uses of the fragment.
	 */
	private static ItineraryFragment fragment;
	private ListView listView;
	/**
	 * Mirrors the adapter's rows. When hasActiveItinerary is true, row 0 is the Active entry,
	 * which is not in the manager's list, so row i matches manager index i - 1.
	 */
	private List<Itinerary> itineraryList;
	private TextView errorText;
	private ProgressBar progressBarLoading;
	
	private Context context;
	
	/**
	 * Only read and written through isUpdated/setUpdated; it is separate from the updated flag
	 * kept by MultipleItineraryManager.
	 */
	private boolean isUpdated = false;
	/**
	 * Passed to the adapter to switch its edit mode; while it is true, rows cannot be tapped to
	 * open the planner.
	 */
	private boolean isEditing = false;
	public boolean hasActiveItinerary = false;
	
	private LinearLayout layoutListViewParent;
	
	/**
	 * Row last opened in the planner with REQUEST_CODE_ITINERARY_PLANNER; onActivityResult writes
	 * the edited days into the entry at this index.
	 */
	private int selectedIndex = 0;

	/**
	 * Creates the instance on the first call and turns on its options menu so that
	 * onCreateOptionsMenu runs; later calls return that same object.
	 */
	public static ItineraryFragment getInstance() 
	{
		if (fragment == null)
		{
			fragment = new ItineraryFragment();
			fragment.setHasOptionsMenu(true);
		}
		
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View mainView = inflater.inflate(R.layout.fragment_itineraries, container, false);

		// Cached for the dialogs, toasts, manager calls and tasks below, which all use this
		// instead of calling getActivity again.
		context = getActivity();
		
		listView = (ListView) mainView.findViewById(R.id.itinerary_listview);
		errorText = (TextView) mainView.findViewById(R.id.itinerary_error_text);
		progressBarLoading = (ProgressBar) mainView.findViewById(R.id.itinerary_progress);
		
		layoutListViewParent = (LinearLayout) mainView.findViewById(R.id.itinerary_list_container);
		
		if (getActivity() != null)
		{
			FontUtils.setCustomFont(mainView, getActivity().getAssets());
		}		
		
		// Must run after the views are looked up, because setupUI ends in setViews and setupList,
		// which touch them.
		setupUI();

		return mainView;
	}
	
	@Override
	public void onResume() 
	{		
		super.onResume();
	}

	/**
	 * The Edit item is added only when there are entries. With an empty list, edit mode is
	 * switched off so that the Done state cannot stick without rows. Add is in group 0 and Sync in
	 * group 1.
	 */
	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		addMenu = menu.add(0, ADD_MENU, 0, "Add");
		addMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		addMenu.setIcon(R.drawable.ic_action_ic_add_day);
		
		syncMenu = menu.add(1, SYNC_MENU, 0, "Synchronize");
		syncMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		syncMenu.setIcon(R.drawable.ic_menu_sync);
		
		if (itineraryList != null && itineraryList.size() > 0)
		{
			removeMenu = menu.add(0, REMOVE_MENU, 1, "Edit");
		}
		else 
		{
			isEditing = false;
		}
		
		// In edit mode Add is hidden and the Edit item shows the done icon; otherwise Add is shown
		// and Edit shows the edit icon.
		if (isEditing)
		{				
			addMenu.setVisible(false);
			
			if (removeMenu != null)
			{
				removeMenu.setIcon(R.drawable.ic_action_ic_done);
				removeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		else 
		{
			addMenu.setVisible(true);
			if (removeMenu != null)
			{
				removeMenu.setIcon(R.drawable.ic_action_ic_edit);
				removeMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
		
	}

	/**
	 * Any exception from the handlers is caught and dropped, and the call still falls through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) 
	{	
		try 
		{
			if(item.getItemId() == ADD_MENU) 
			{
				addItinerary();
			}
			else if (item.getItemId() == REMOVE_MENU)
			{
				editItinerary();
				((MATABaseActivity) this.getActivity()).supportInvalidateOptionsMenu();
			}
			else if (item.getItemId() == SYNC_MENU)
			{
				sync();
			}
		} 
		catch (Exception e) 
		{}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Picks the sync direction from the stored flags. When already updated, only a toast is shown.
	 * Example: adding an itinerary sets modified=true and updated=false, so the next sync uploads.
	 * With modified=false and updated=false, the server copy is downloaded instead.
	 */
	private void sync() 
	{
		if (!MultipleItineraryManager.isUpdated(context))
		{
			if (MultipleItineraryManager.isModified(context))
			{
				new ItineraryUploadTask().execute();
			}
			else 
			{
				new ItineraryDownloadTask().execute();	
			}			
		}
		else 
		{
			ToastFactory.createToast(context, "Itineraries already synchronized");
		}
	}

	public boolean isUpdated() 
	{
		return isUpdated;
	}

	public void setUpdated(boolean isUpdated) 
	{
		this.isUpdated = isUpdated;
	}

	/**
	 * Prompts for a name in a dialog; only an empty name is rejected, and any exception while
	 * adding also ends in the same error alert.
	 */
	private void addItinerary() 
	{
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);				
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Add Itinerary")
		.setMessage("Enter new itinerary name")
		.setView(input)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{			
			public void onClick(DialogInterface dialog, int id) 
			{
				String inputValue = input.getText().toString();
				
				boolean isError = false;
				
				try
				{
					if (inputValue.length() > 0)
					{						 
						Itinerary newItinerary = new Itinerary();
						
						newItinerary.setItineraryName(inputValue);
						
						// The new itinerary is added to the stored list and marked modified and
						// not updated, so the next sync uploads it.
						MultipleItineraryManager.getItineraries(context).add(newItinerary);
						MultipleItineraryManager.setModified(context, true);
						MultipleItineraryManager.setUpdated(context, false);
						
						// Rebuilds from the manager's list, so the new entry shows after the
						// stored ones and after Active.
						setupUI();
						
						dialog.dismiss();
					}
					else 
					{
						isError = true;
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					isError = true;
				}
				
				if (isError)
				{
					showAlertDialog("Error", "Please enter valid itinerary name");
				}
			}
		})
		
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id) 
			{
				dialog.cancel();
			}
		});
	 
		// create alert dialog
		AlertDialog alertDialog = builder.create();
	 
		// show it
		alertDialog.show();
	}

	private void showAlertDialog(String title, String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		 
		alertDialogBuilder.setTitle(title);		 
		alertDialogBuilder.setMessage(msg);		 
		
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		alertDialogBuilder.create().show();
	}
	
	/**
	 * Toggles edit mode and rebuilds the list so the new adapter gets the new mode and the row
	 * click listener is set or removed.
	 */
	private void editItinerary() 
	{
		if (isEditing)
		{
			isEditing = false;
		}
		else 
		{
			isEditing = true;
		}

		setupList();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if(requestCode == REQUEST_CODE_ITINERARY_PLANNER)
		{
			// selectedIndex is a row in itineraryList, and ItineraryManager.INSTANCE still holds
			// the day list that the planner edited.
			itineraryList.get(selectedIndex).setDayList(ItineraryManager.INSTANCE.getDayList());
			itineraryList.get(selectedIndex).initFields();
			// The shared day list holds the active plan again, so the planner does not save this
			// itinerary over it.
			if (!loadPlan(context))
				ItineraryManager.INSTANCE.clearDayList();
			
			setupList();
		}
	}

	/**
	 * Reads a serialized List<ItineraryDay> from the private file named by
	 * Constants.SAVE_DATES_KEY into the shared ItineraryManager day list. Returns true only if the
	 * read succeeds and the list has at least one day. A missing file or unreadable data raises an
	 * exception, which returns false.
	 */
	private boolean loadPlan(Context ctx)
	{
		boolean loaded;

		try 
		{
			FileInputStream fis = ctx.openFileInput(Constants.SAVE_DATES_KEY);
			ObjectInputStream ois = new ObjectInputStream(fis);
			ItineraryManager.INSTANCE.setDayList((List<ItineraryDay>) ois.readObject());
			ois.close();
			// An empty list read from the file still replaces the shared day list, but it counts
			// as no active plan.
			loaded = ItineraryManager.INSTANCE.getDayListSize() == 0 ? false : true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			loaded = false;
		}

		return loaded;
	}
	
	public void onStop() 
	{
		super.onStop();
		
		// Hands the user object this fragment's list, which includes the Active entry at index 0
		// when one was loaded.
		UserManager.getUser(context).setItineraries(itineraryList);
	}

	/**
	 * Refills itineraryList from the stored list, then puts the active plan first. Example: two
	 * stored itineraries plus a non-empty saved plan gives three rows, with Active at 0 and
	 * hasActiveItinerary=true. With nothing stored and no plan, the error text is shown instead.
	 */
	private void setupUI()
	{
		if (this.itineraryList == null)
		{
			this.itineraryList = new ArrayList<Itinerary>();
		}
		else 
		{
			this.itineraryList.clear();
		}

		// addAll puts references to the objects returned by getItineraries into this list, so
		// changing an entry here changes that same object.
		this.itineraryList.addAll(MultipleItineraryManager.getItineraries(context));
		
		if (loadPlan(context))
		{
			Itinerary itinerary = new Itinerary();
			itinerary.setItineraryName("Active");
			itinerary.setDayList(ItineraryManager.INSTANCE.getDayList());			
			itinerary.setDate(ItineraryManager.INSTANCE.isDateFromNumbers());
			
			this.itineraryList.add(0, itinerary);
			
			hasActiveItinerary = true;			
		}
		else 
		{
			hasActiveItinerary = false;			
		}
		
		if (itineraryList.size() > 0)
		{
			setupList();
			setViews(2);
		}
		else 
		{
			setErrorText(ERROR_NO_RECORDS);
			setViews(1);
		}				
	}
	
	/**
	 * Maps the adapter row to the manager's list before removing. Example: with an Active entry,
	 * row 2 removes manager index 1; without one, row 2 removes index 2. The list is then rebuilt
	 * from the manager.
	 */
	private ItineraryDaysAdapter.onDeleteClickListener deleteListener = new ItineraryDaysAdapter.onDeleteClickListener() 
	{
		@Override
		public void onDeleteClick(int position)
		{
			if (itineraryList != null && itineraryList.size() > position)
			{
				int newPos = position;
				
				if (hasActiveItinerary)
				{					
					newPos = newPos - 1;
				}
				
				MultipleItineraryManager.getItineraries(context).remove(newPos);
				MultipleItineraryManager.setModified(getActivity().getBaseContext(), true);
				MultipleItineraryManager.setUpdated(getActivity().getBaseContext(), false);
				setupUI();
			}
		}
	};
	
	/**
	 * Asks for a new name, starting from the current one. It rejects an empty name or one equal to
	 * any row's name, including "Active". It then renames the object at that row of itineraryList
	 * and marks the data as changed.
	 */
	private ItinerariesListAdapter.onNameChangeListener nameChangeListener = new ItinerariesListAdapter.onNameChangeListener() 
	{		
		@Override
		public void onNameChange(final int position, String oldText)
		{
			final EditText input = new EditText(context);
			input.setInputType(InputType.TYPE_CLASS_TEXT);				
			input.setText(oldText);
			input.requestFocus();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setTitle("Itinerary Name")
			.setMessage("Enter new itinerary name")
			.setView(input)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{			
				public void onClick(DialogInterface dialog, int id) 
				{
					String inputValue = input.getText().toString();
					
					if (inputValue != null && inputValue.length() > 0)
					{
						boolean isExist = false;
						
						for (Itinerary itinerary : itineraryList)
						{
							if (inputValue.equals(itinerary.getItineraryName()))
							{
								isExist = true;
								break;
							}
						}
						
						if (isExist)
						{
							showAlertDialog("Itinerary name", "There exist a itinerary with the name " + inputValue + ". Please enter other name to change");
							return;
						}
						
						try 
						{
							Itinerary selectedItinerary = itineraryList.get(position);
							selectedItinerary.setItineraryName(inputValue);
							
							MultipleItineraryManager.setUpdated(context, false);
							MultipleItineraryManager.setModified(context, true);
						} 
						catch(Exception ex) {}
						
						// Only the adapter is rebuilt, not the list, so the rename shows because
						// the row holds the renamed object.
						setupList();
					}
					else 
					{
						showAlertDialog("Error", "Invalid itinerary name");
					}
				}
			})
			
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{
					dialog.cancel();
				}
			});
		 
			// create alert dialog
			AlertDialog alertDialog = builder.create();
		 
			// show it
			alertDialog.show();
		}
	};
	
	/**
	 * Clones the entry at the adapter row, calls setDuplicateIds on the copy and appends " - Copy"
	 * to its name, e.g. "Paris" becomes "Paris - Copy". The copy is added to the end of the stored
	 * list, which is then reloaded. Row 0 can be the Active entry, whose copy becomes a stored
	 * itinerary.
	 */
	private ItinerariesListAdapter.onDuplicateClickListener duplicateClickListener = new ItinerariesListAdapter.onDuplicateClickListener() 
	{
		@Override
		public void onDuplicateClick(int position)
		{
			Itinerary selectedItinerary = itineraryList.get(position);
			Itinerary newItinerary = new Itinerary();
			newItinerary = selectedItinerary.clone();
			
			newItinerary.setDuplicateIds();
			
			newItinerary.setItineraryName(newItinerary.getItineraryName() + " - Copy");
			
			MultipleItineraryManager.getItineraries(context).add(newItinerary);
			
			MultipleItineraryManager.setUpdated(context, false);
			MultipleItineraryManager.setModified(context, true);
			
			setupUI();
		}
	};
	
	/**
	 * Builds a new adapter on every call from the current editing and active flags, then attaches
	 * the three listeners. With no context or no rows, the error text is shown instead.
	 */
	private void setupList() 
	{
		if (context != null && itineraryList != null && itineraryList.size() > 0)
		{
			ItinerariesListAdapter adapter = new ItinerariesListAdapter(context, R.layout.itinerary_list_item, itineraryList, isEditing, hasActiveItinerary);
			listView.setAdapter(adapter);
			adapter.setDeleteListener(deleteListener);
			adapter.setDuplicateListener(duplicateClickListener);
			adapter.setNameChangeListener(nameChangeListener);
			
			if (!isEditing)
			{
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{
						Intent intent = new Intent(context, ItineraryPlanner.class);
						
						try 
						{
							Itinerary selectedItinerary = itineraryList.get(position);
							// Rows whose day list is null are ignored and do not open the planner.
							if (selectedItinerary != null && selectedItinerary.getDayList() != null)
							{
								selectedIndex = position;
								
								// The Active row opens the planner with no extra, and its result
								// is not written back. Any other row marks the data as modified
								// before the planner opens, even if nothing ends up changed. Its
								// days are placed in the shared day list, and
								// INTENT_EXTRA_MULTIPLE is set to true.
								if (hasActiveItinerary && selectedIndex == 0)
								{
									startActivityForResult(intent, REQUEST_CODE_ITINERARY_PLANNER_NORMAL);
								}
								else 
								{
									MultipleItineraryManager.setUpdated(context, false);
									MultipleItineraryManager.setModified(context, true);									
									ItineraryManager.INSTANCE.setDayList(selectedItinerary.getDayList());
									
									intent.putExtra(Constants.INTENT_EXTRA_MULTIPLE, true);
									
									startActivityForResult(intent, REQUEST_CODE_ITINERARY_PLANNER);
								}
							}
						} 
						catch (Exception e) 
						{
							ToastFactory.createToast(context, "Unable to edit this itinerary at this time", ToastFactory.TOAST_TYPE_ERROR);
						}
					}
				});
			}
			else 
			{
				listView.setOnItemClickListener(null);
			}			
			
			setViews(2);
		}
		else 
		{
			setErrorText(ERROR_NO_RECORDS);
			setViews(1);			
		}
		
		// A task may finish after the fragment has left its activity; then there is no menu to redraw.
		if (this.getActivity() != null)
			((MATABaseActivity) this.getActivity()).supportInvalidateOptionsMenu();
	}
	
	/**
	 * Both branches set the same text.
	 */
	private void setErrorText(String error)
	{
		if (error.equals(ERROR_NO_RECORDS))
		{
			errorText.setText(error);
		}
		else 
		{
			errorText.setText(error);
		}
	}
	
	/**
	 * type 0 shows only the progress bar, 1 shows only the error text, 2 shows only the list, and
	 * any other value behaves like 1.
	 */
	private void setViews(int type)
	{
		if (type == 0)
		{
			progressBarLoading.setVisibility(View.VISIBLE);
			errorText.setVisibility(View.GONE);
			layoutListViewParent.setVisibility(View.GONE);
		}
		else if (type == 1)
		{
			progressBarLoading.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			layoutListViewParent.setVisibility(View.GONE);			
		}
		else if (type == 2)
		{
			progressBarLoading.setVisibility(View.GONE);
			errorText.setVisibility(View.GONE);			
			layoutListViewParent.setVisibility(View.VISIBLE);			
		}
		else 
		{
			progressBarLoading.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
			layoutListViewParent.setVisibility(View.GONE);			
		}
	}
	
	private void showMessageDialog(String message)
	{
		if (context != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message);
			
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			
			builder.show();
		}
	}
	
	/**
	 * Uploads the stored itineraries and then reloads them from the server. onPreExecute and
	 * onPostExecute run on the UI thread, and doInBackground runs on a worker thread.
	 */
	private class ItineraryUploadTask extends AsyncTask<String, Void, Boolean>
	{
		User user;

		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = ProgressDialog.show(context, "", "Saving...");
			progressDialog.show();
			
			// The user is read on the UI thread before the background work, which then only uses
			// this field.
			user = UserManager.getUser(context);
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			// Builds the upload from the manager's list, not from itineraryList, so the Active
			// entry is never sent.
			List<Itinerary> uploadList = prepareForUpload(MultipleItineraryManager.getItineraries(context));	
			
			if (uploadList != null)
			{
				if (uploadList.size() > 0)
				{
					// The reload runs only if the save succeeds, and its result becomes the task
					// result. An empty list returns true without calling the server.
					return (MultipleItineraryManager.saveItinerariesOnline(uploadList, user)) ? MultipleItineraryManager.loadItinerariesOnline(context, user) : false;
				}
				else
				{
					return true;
				}

			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);

			progressDialog.dismiss();
			
			// Success marks the data as updated and not modified, then rebuilds from the manager's
			// list. On failure the flags stay as they were, so the next sync tries the upload
			// again.
			if (result)
			{
				if (context != null)
				{
					MultipleItineraryManager.setUpdated(context, true);
					MultipleItineraryManager.setModified(context, false);
					ToastFactory.createToast(context, "User itineraries successfully saved", ToastFactory.TOAST_TYPE_INFORMATION);
					setupUI();
				}
			}
			else 
			{
				ToastFactory.createToast(context, "Unable to save itineraries at this time", ToastFactory.TOAST_TYPE_ERROR);
			}
		}
	}
	
	/**
	 * Replaces the stored itineraries with the server's copy for the current user. On success it
	 * sets the same flags as the upload and rebuilds the list; on failure it leaves the flags
	 * unchanged.
	 */
	private class ItineraryDownloadTask extends AsyncTask<String, Void, Boolean>
	{
		User user;

		ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			progressDialog = ProgressDialog.show(context, "", "Loading...");
			progressDialog.show();

			user = UserManager.getUser(context);
		}
		
		@Override
		protected Boolean doInBackground(String... params) 
		{
			return MultipleItineraryManager.loadItinerariesOnline(context, user);
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			if (result)
			{
				if (context != null)
				{
					ToastFactory.createToast(context, "User itineraries successfully loaded", ToastFactory.TOAST_TYPE_INFORMATION);
					MultipleItineraryManager.setUpdated(context, true);
					MultipleItineraryManager.setModified(context, false);					
					setupUI();
				}
			}
			else 
			{
				ToastFactory.createToast(context, "Unable to load itineraries at this time", ToastFactory.TOAST_TYPE_ERROR);
			}
		}
	}
	
	/**
	 * Returns a list of clones, one per entry and in the same order. For every day of each clone
	 * it calls clearData on each doing, visiting and staying result. A null input gives an empty
	 * list.
	 */
	private List<Itinerary> prepareForUpload(List<Itinerary> original) 
	{
		List<Itinerary> lite = new ArrayList<Itinerary>();
		
		if (original != null)
		{
			for (int j = 0; j < original.size(); j++)
			{
				Itinerary itinerary = original.get(j);
				Itinerary clone = itinerary.clone();
				
				List<ItineraryDay> list = clone.getDayList();
				
				if (list != null)
				{
					for (ItineraryDay day : list)
					{
						List<ResultObject> doingList = day.getDoingList();
						List<ResultObject> visitingList = day.getVisitingList();
						List<HotelResultObject> stayingList = day.getStayingList();
						
						if (doingList != null)
						{
							for (ResultObject result : doingList)
							{
								result.clearData();
							}
						}
						
						if (visitingList != null)
						{
							for (ResultObject result : visitingList)
							{
								result.clearData();
							}
						}
						
						if (stayingList != null)
						{
							for (HotelResultObject result : stayingList)
							{
								result.clearData();
							}
						}
					}
				}
	
				lite.add(clone);
			}
			
			return lite;	
		}
		
		return lite;
	}
	
	/**
	 * Same as the one-argument form, except that when isFirstActive is true it skips index 0, the
	 * slot that setupUI gives to the Active entry.
	 */
	private List<Itinerary> prepareForUpload(List<Itinerary> original, boolean isFirstActive) 
	{
		List<Itinerary> lite = new ArrayList<Itinerary>();
		
		if (original != null)
		{
			for (int j = 0; j < original.size(); j++)
			{
				if (j == 0 && isFirstActive)
				{
					continue;
				}
				
				Itinerary itinerary = original.get(j);
				Itinerary clone = itinerary.clone();
				
				List<ItineraryDay> list = clone.getDayList();
				
				if (list != null)
				{
					for (ItineraryDay day : list)
					{
						List<ResultObject> doingList = day.getDoingList();
						List<ResultObject> visitingList = day.getVisitingList();
						List<HotelResultObject> stayingList = day.getStayingList();
						
						if (doingList != null)
						{
							for (ResultObject result : doingList)
							{
								result.clearData();
							}
						}
						
						if (visitingList != null)
						{
							for (ResultObject result : visitingList)
							{
								result.clearData();
							}
						}
						
						if (stayingList != null)
						{
							for (HotelResultObject result : stayingList)
							{
								result.clearData();
							}
						}
					}
				}
	
				lite.add(clone);
			}
			
			return lite;	
		}
		
		return lite;
	}
	
	/**
	 * Reports the start of the host activity to EasyTracker for analytics.
	 */
	public void onStart() 
	{
		super.onStart();
		EasyTracker.getInstance().activityStart(getActivity()); 
	}
}
