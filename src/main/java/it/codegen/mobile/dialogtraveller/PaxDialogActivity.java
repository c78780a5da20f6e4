/*
 * Lets the user set the adult, child and infant counts and the child and infant ages for one room,
 * then returns them to the caller as intent extras. onCreate binds the views and hooks the child
 * and infant count spinners so their positions show or hide the matching age pickers. It then
 * preselects counts from the stored room named by the "id" extra. OK builds the result from the
 * current selections and the visible age pickers, cancel returns an empty intent, and analytics
 * tracking follows the activity's start and stop.
 */
package it.codegen.mobile.dialogtraveller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import it.codegen.mobile.dialogtraveller.util.FontUtils;
import it.codegen.mobile.dialogtraveller.util.SearchDetailManager;

public class PaxDialogActivity extends SherlockActivity {

    /**
     * Positions of these spinners are read as counts: adults are offset by one, while children and
     * infants are taken as they are.
     */
    private Spinner adultsCount, childCount, infantCount;
    /**
     * Up to four child and two infant age pickers; only the visible ones are reported, so their
     * visibility must follow the counts.
     */
    private Spinner childAge1, childAge2, childAge3, childAge4, infantAge1, infantAge2;
    private TableRow childAgesContainer, infantAgesContainer;
    private Button okButton, cancelButton;
    private LinearLayout container;
    private View.OnClickListener buttClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.pax_allocation);

        adultsCount = (Spinner) findViewById(R.id.pax_al_adults);
        childCount = (Spinner) findViewById(R.id.pax_al_childs);
        infantCount = (Spinner) findViewById(R.id.pax_al_infants);

        childAge1 = (Spinner) findViewById(R.id.pax_al_child_ages1);
        childAge2 = (Spinner) findViewById(R.id.pax_al_child_ages2);
        childAge3 = (Spinner) findViewById(R.id.pax_al_child_ages3);
        childAge4 = (Spinner) findViewById(R.id.pax_al_child_ages4);

        infantAge1 = (Spinner) findViewById(R.id.pax_al_infant_ages1);
        infantAge2 = (Spinner) findViewById(R.id.pax_al_infant_ages2);

        childAgesContainer = (TableRow) findViewById(R.id.pax_al_child_ages_container);
        infantAgesContainer = (TableRow) findViewById(R.id.pax_al_infant_ages_container);

        okButton = (Button) findViewById(R.id.pax_al_ok);
        cancelButton = (Button) findViewById(R.id.pax_al_cancel);

        container = (LinearLayout) findViewById(R.id.pax_al_main);

        FontUtils.setCustomFont(container, getAssets());

        // Attached before initFields runs, so the counts it preselects also decide which age
        // pickers are shown.
        childCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setChildAgeSpinners(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        infantCount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setInfantAgeSpinners(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        buttClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any clicked view other than cancel is treated as OK; both paths set a result
                // before finishing.
                if (v.getId() == R.id.pax_al_cancel) {

                    Intent resultIntent = new Intent();
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    finish();
                } else {

                    Intent resultIntent = createDataIntent();
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }

            }
        };

        okButton.setOnClickListener(buttClickListener);

        cancelButton.setOnClickListener(buttClickListener);

        initFields();

    }

    /**
     * Shows the first count child age pickers and hides the rest, hiding the whole row for zero;
     * e.g. count 2 shows ages 1 and 2 and hides 3 and 4. A count outside 0 to 4 leaves the views
     * as they were.
     */
    private void setChildAgeSpinners(int count) {

        switch (count) {

            case 0:
                childAge1.setVisibility(View.GONE);
                childAge2.setVisibility(View.GONE);
                childAge3.setVisibility(View.GONE);
                childAge4.setVisibility(View.GONE);
                childAgesContainer.setVisibility(View.GONE);
                break;
            case 1:
                childAge1.setVisibility(View.VISIBLE);
                childAge2.setVisibility(View.GONE);
                childAge3.setVisibility(View.GONE);
                childAge4.setVisibility(View.GONE);
                childAgesContainer.setVisibility(View.VISIBLE);
                break;
            case 2:
                childAge1.setVisibility(View.VISIBLE);
                childAge2.setVisibility(View.VISIBLE);
                childAge3.setVisibility(View.GONE);
                childAge4.setVisibility(View.GONE);
                childAgesContainer.setVisibility(View.VISIBLE);
                break;
            case 3:
                childAge1.setVisibility(View.VISIBLE);
                childAge2.setVisibility(View.VISIBLE);
                childAge3.setVisibility(View.VISIBLE);
                childAge4.setVisibility(View.GONE);
                childAgesContainer.setVisibility(View.VISIBLE);
                break;
            case 4:
                childAge1.setVisibility(View.VISIBLE);
                childAge2.setVisibility(View.VISIBLE);
                childAge3.setVisibility(View.VISIBLE);
                childAge4.setVisibility(View.VISIBLE);
                childAgesContainer.setVisibility(View.VISIBLE);
                break;

        }

    }

    /**
     * Same scheme for the two infant pickers; e.g. count 1 shows only the first and keeps the row
     * visible.
     */
    private void setInfantAgeSpinners(int count) {

        switch (count) {

            case 0:
                infantAge1.setVisibility(View.GONE);
                infantAge2.setVisibility(View.GONE);
                infantAgesContainer.setVisibility(View.GONE);
                break;
            case 1:
                infantAge1.setVisibility(View.VISIBLE);
                infantAge2.setVisibility(View.GONE);
                infantAgesContainer.setVisibility(View.VISIBLE);
                break;
            case 2:
                infantAge1.setVisibility(View.VISIBLE);
                infantAge2.setVisibility(View.VISIBLE);
                infantAgesContainer.setVisibility(View.VISIBLE);
                break;

        }

    }

    /**
     * Counts come straight from spinner positions, and ages only from visible pickers, so a hidden
     * picker reports -1 whatever it holds. For example adults position 1, children position 1 and
     * infants position 0 give adults 2, childs 1, infants 0, one real child age and -1 for the
     * other five ages.
     */
    private Intent createDataIntent() {

        Intent intent = new Intent();

        // the adults spinner starts at one, so its position is one less than the count
        intent.putExtra("adults", adultsCount.getSelectedItemPosition() + 1);
        intent.putExtra("childs", childCount.getSelectedItemPosition());
        intent.putExtra("infants", infantCount.getSelectedItemPosition());

        // -1 marks an age that is not in use
        int childAge1count = -1;
        int childAge2count = -1;
        int childAge3count = -1;
        int childAge4count = -1;
        int infantAge1count = -1;
        int infantAge2count = -1;

        if (childAge1.getVisibility() == View.VISIBLE) {

            // The selected item is cast to String and parsed, so the age adapters must hold
            // numeric strings or this throws.
            childAge1count = Integer.parseInt((String) childAge1.getSelectedItem());

        }

        if (childAge2.getVisibility() == View.VISIBLE) {

            childAge2count = Integer.parseInt((String) childAge2.getSelectedItem());

        }

        if (childAge3.getVisibility() == View.VISIBLE) {

            childAge3count = Integer.parseInt((String) childAge3.getSelectedItem());

        }

        if (childAge4.getVisibility() == View.VISIBLE) {

            childAge4count = Integer.parseInt((String) childAge4.getSelectedItem());

        }

        if (infantAge1.getVisibility() == View.VISIBLE) {

            infantAge1count = Integer.parseInt((String) infantAge1.getSelectedItem());

        }

        if (infantAge2.getVisibility() == View.VISIBLE) {

            infantAge2count = Integer.parseInt((String) infantAge2.getSelectedItem());

        }

        // All six age keys are put every time, so the receiver can read each one without checking
        // for its presence.
        intent.putExtra("childAge1", childAge1count);
        intent.putExtra("childAge2", childAge2count);
        intent.putExtra("childAge3", childAge3count);
        intent.putExtra("childAge4", childAge4count);
        intent.putExtra("infantAge1", infantAge1count);
        intent.putExtra("infantAge2", infantAge2count);

        return intent;

    }

    /**
     * Preselects the counts from the stored room. The "id" extra is one-based, hence roomNo - 1,
     * and the adult size is shifted down by one to a spinner position. Missing extras or a missing
     * room throw, and the exception is caught, leaving the spinners at their defaults.
     */
    private void initFields() {

        try {
            int roomNo = getIntent().getExtras().getInt("id");

            adultsCount.setSelection(SearchDetailManager.INSTANCE.getRoom(roomNo - 1).getAdultSize() - 1);

            childCount.setSelection(SearchDetailManager.INSTANCE.getRoom(roomNo - 1).getChildSize());

            infantCount.setSelection(SearchDetailManager.INSTANCE.getRoom(roomNo - 1).getInfantSize());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports this screen's start to analytics; it is paired with activityStop in onStop.
        EasyTracker easyTracker = EasyTracker.getInstance();
        easyTracker.activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker easyTracker = EasyTracker.getInstance();
        easyTracker.activityStop(this);
    }
}
