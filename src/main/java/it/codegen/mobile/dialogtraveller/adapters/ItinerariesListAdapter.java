/*
 * Lists saved itineraries, each with its name and either its date range or its length in days. In
 * delete mode each row also shows delete and duplicate buttons, and tapping the name reports a
 * rename. Those actions are only reported back through listeners that the owner sets; this adapter
 * never changes the list itself. When the list holds a current itinerary, that itinerary is at
 * position 0, and its delete button is hidden.
 */
package it.codegen.mobile.dialogtraveller.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.codegen.mobile.dialogtraveller.R;
import it.codegen.mobile.dialogtraveller.objects.Itinerary;
import it.codegen.mobile.dialogtraveller.util.FontUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class ItinerariesListAdapter extends ArrayAdapter<Itinerary> {
	
	private Context mcContext;
	private List<Itinerary> items;
	private LayoutInflater inflater;
	private int resourceId;
	private boolean isDelete;
	/**
	 * Listeners may stay null; each click handler checks for null and does nothing in that case.
	 */
	private onDuplicateClickListener duplicateListener;
	private onNameChangeListener nameChangeListener;
	private boolean hasCurrent = false;
	
	/**
	 * Reuses the delete callback interface declared in ItineraryDaysAdapter rather than declaring
	 * its own.
	 */
	private ItineraryDaysAdapter.onDeleteClickListener deleteListener;

	public ItinerariesListAdapter(Context context, int _resourceId,
			List<Itinerary> _resultItems, boolean _isDelete, boolean _hasCurrent) {
		super(context, 0, _resultItems);
		items = _resultItems;
		this.mcContext = context;
		
		inflater = (LayoutInflater)mcContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		resourceId = _resourceId;
		isDelete = _isDelete;
		this.hasCurrent = _hasCurrent;
	}

	@Override
	public View getView(final int position, View _convertView, ViewGroup _parent) {
		if (_convertView == null) {
			// Fonts are applied only when a row is first inflated; a recycled row keeps the fonts
			// it already has.
			_convertView = inflater.inflate(resourceId, _parent, false);
			if(mcContext!=null)
				FontUtils.setCustomFont(_convertView, mcContext.getAssets());
		}
		
		final Itinerary itinerary = items.get(position);
		if (itinerary != null) {
			TextView textName = (TextView) _convertView.findViewById(R.id.multiple_itinerary_name);
			TextView textFrom = (TextView) _convertView.findViewById(R.id.multiple_itinerary_from);
			TextView textDay = (TextView) _convertView.findViewById(R.id.multiple_itinerary_day);
			TextView textTo = (TextView) _convertView.findViewById(R.id.multiple_itinerary_to);
			final String name = itinerary.getItineraryName();
			// An empty or null name shows the layout's own text, also on a recycled view that holds
			// another itinerary's name.
			if (name != null && name.length() > 0) {
				textName.setText(name);
			} else {
				// A null or empty name is replaced with the literal text "Itinerary", which also
				// overwrites any name left on a recycled row.
				textName.setText("Itinerary");
			}
			
			if (itinerary.isDate()) {
				textFrom.setVisibility(View.VISIBLE);
				textTo.setVisibility(View.VISIBLE);
				textDay.setText("to");
				// dd/MM/yyyy pads day and month to two digits; a missing date clears the field so
				// a recycled row shows nothing stale.
				SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
				if (itinerary.getFromDate() != null) {
					String text = formatter.format(itinerary.getFromDate());
					textFrom.setText(text);
				} else {
					textFrom.setText("");
				}
				if (itinerary.getToDate() != null) {
					String text = formatter.format(itinerary.getToDate());
					textTo.setText(text);
				} else {
					textTo.setText("");
				}
			} else {
				textFrom.setVisibility(View.INVISIBLE);
				textTo.setVisibility(View.INVISIBLE);
				// Undated itineraries show only their length; for example, getNoOfNights of 3
				// gives "3 Days".
				textDay.setText(itinerary.getNoOfNights() + " Days");
			}

			
			ImageView deleteButton = (ImageView) _convertView.findViewById(R.id.itinerary_list_delete);
			ImageView duplicateButton = (ImageView) _convertView.findViewById(R.id.itinerary_list_duplicate);
			// In delete mode the date fields are hidden and the name, delete and duplicate views
			// report the row's position. The position is captured when the row is bound, so it is
			// valid only until the list changes and is bound again.
			if (isDelete) {
				textName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (nameChangeListener != null) {
							nameChangeListener.onNameChange(position,name);
						}
						
					}
				});
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (deleteListener != null) {
							deleteListener.onDeleteClick(position);
						}

					}
				});
				duplicateButton.setVisibility(View.VISIBLE);
				duplicateButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (duplicateListener != null) {
							duplicateListener.onDuplicateClick(position);
						}

					}
				});
				// INVISIBLE rather than GONE keeps the space these fields take, so the row layout
				// does not shift.
				textFrom.setVisibility(View.INVISIBLE);
				textDay.setVisibility(View.INVISIBLE);
				textTo.setVisibility(View.INVISIBLE);
			}else{
				deleteButton.setVisibility(View.GONE);
				duplicateButton.setVisibility(View.GONE);
			}
			// With a current itinerary at position 0, its delete button is hidden in every mode,
			// but it keeps its space.
			if (hasCurrent && position == 0) {
				deleteButton.setVisibility(View.INVISIBLE);
			}
		}
		
		
		return _convertView;
	}
	

	public void setDeleteListener(ItineraryDaysAdapter.onDeleteClickListener listener) {
		this.deleteListener = listener;
	}

	
	public void setDuplicateListener(onDuplicateClickListener listener) {
		this.duplicateListener = listener;

	}

	public void setNameChangeListener(onNameChangeListener listener){
		this.nameChangeListener = listener;
	}

	public interface onDuplicateClickListener{
		void onDuplicateClick(int position);
	}
	
	public interface onNameChangeListener{
		void onNameChange(int position, String name);
	}

	/**
	 * Writes edited text back to the item at the position stored as an Integer tag on the watched
	 * view; a position past the end of the list is ignored.
	 */
	private class GenericTextWatcher implements TextWatcher {
		private View view;

		private GenericTextWatcher(View v) {
			view = v;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			String text = editable.toString();
			int position = (Integer) view.getTag();
			Log.d("ItineraryListAdapter", "position=" + position + " text=" + text);

			if (items.size() > position) {
				items.get(position).setItineraryName(text);
			}
			
		}
	}
	
}
