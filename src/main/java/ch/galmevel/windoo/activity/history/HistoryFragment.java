/*
 * Lists stored measures, opens a tapped one in the capture view, and supports deleting several at
 * once through a contextual action mode. The data source is opened when the view is built and
 * again on every resume, where the adapter is reloaded with all measures; it is closed on pause.
 * Deletion runs from a confirmation dialog: checked rows are gathered, their picture files and
 * database rows are removed, and finishing the action mode clears the row highlights.
 */
package ch.galmevel.windoo.activity.history;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.activity.shared.CaptureViewActivity;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.model.MeasuresDataSource;
import ch.galmevel.windoo.utils.WindooFileManager;
import ch.galmevel.windoo.utils.net.GAnalytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Display history list of measures
 */
public class HistoryFragment extends Fragment {

    static final String TAG = "HistoryFragment";
    static final String STAT_TAG = "History View";
    static final String STAT_CHILD_TAG = "History Details View";
    private ListView list;
    private MeasureAdapter adapter;
    private List<Measure> data;
    /**
     * Opened in initUIComponents and on each resume, closed on each pause.
     */
    private MeasuresDataSource datasource;

    /**
     * Display History list of measures
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.history_fragment, container, false);
        initUIComponents(rootView);

        // Screen flow tracking
        GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(), STAT_TAG);

        return rootView;
    }

    /**
     * Initialize UI: adapter and listeners and datasource
     */
    private void initUIComponents(final View rootView) {
        datasource = new MeasuresDataSource(getActivity());
        datasource.open();

        // Starts empty; onResume fills the adapter from the data source.
        data = new ArrayList<Measure>();

        // Initialize adapter
        adapter = new MeasureAdapter(getActivity(), R.layout.history_measure_row, data);

        list = (ListView) rootView.findViewById(android.R.id.list);
        // The list shows this view whenever the adapter has no rows.
        list.setEmptyView(rootView.findViewById(R.id.empty_list_item));
        list.setAdapter(adapter);

        // Click on item to display details
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        // With multiple modal choice, a long press starts a contextual action mode with checkable
        // rows, while a plain tap still reaches this click listener.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final Intent i = new Intent(getActivity(), CaptureViewActivity.class);
                // The measure travels to the capture view as a Parcelable extra under the key
                // measure.
                i.putExtra("measure", (Parcelable) adapter.getItem(position));

                // Screen flow tracking
                GAnalytics.getInstance().analyticsScreenView(getActivity().getApplication(), STAT_CHILD_TAG);

                startActivity(i);
            }
        });

        // Long press on items for multiple delete measures
        list.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(final ActionMode mode, final int position, final long id, final boolean checked) {
                // Show selection
                final int first = list.getFirstVisiblePosition();
                // Checked positions count from the start of the adapter, while child indexes count
                // only visible rows, so the first visible position is subtracted: with row 10 at
                // the top, position 12 is child 2.
                final View rowView = list.getChildAt(position - first);
                if (checked) {
                    rowView.setBackgroundColor(getResources().getColor(R.color.default_line_indicator_selected_color));
                } else {
                    rowView.setBackgroundColor(Color.TRANSPARENT);
                }

                // Display selection on title
                final int checkedCount = list.getCheckedItemCount();
                // A count of 0 clears the title, 1 uses the singular string, and a larger count is
                // put in front of the plural string, so 3 gives "3 " plus that string.
                switch (checkedCount) {
                    case 0:
                        mode.setTitle(null);
                        break;
                    case 1:
                        mode.setTitle(getString(R.string.one_item_selected));
                        break;
                    default:
                        mode.setTitle(checkedCount + " " + getString(R.string.many_items_selected));
                        break;
                }
            }

            @Override
            public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                // Inflate the menu for the list view context
                final MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.history_context_menu, menu);
                // Returning true lets the action mode start with the inflated menu.
                return true;
            }

            @Override
            public boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                // False tells the framework the menu was not changed.
                return false;
            }

            @Override
            public boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                // Delete reports the click as handled at once because the dialog is asynchronous;
                // the removal itself happens later in the dialog listener.
                boolean result = false;
                switch (item.getItemId()) {
                    // On history list view, delete measures on tap user
                    case R.id.menu_item_delete:
                        // Confirmation dialog
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Both buttons share this listener and are told apart by the which
                                // argument.
                                switch (which) {
                                    // Yes
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Measures are collected first and removed afterward,
                                        // because each removal shifts later positions and removing
                                        // inside this loop would pick the wrong rows.
                                        final SparseBooleanArray checkeditems = list.getCheckedItemPositions();
                                        final ArrayList<Measure> toRemove = new ArrayList<Measure>();
                                        for (int i = 0; i < adapter.getCount(); i++) {
                                            if (checkeditems.get(i)) {
                                                toRemove.add(adapter.getItem(i));
                                            }
                                        }

                                        // Remove in database and update data
                                        // helper
                                        for (final Measure m : toRemove) {
                                            // Delete picture
                                            if (m.hasPicture()) {
                                                // The picture is deleted only when the file manager
                                                // returns a file that exists; otherwise the picture
                                                // step is skipped silently.
                                                final File p = WindooFileManager.getInstance().getFilePicture(m.getPictureGuid());
                                                if (p != null && p.exists()) {
                                                    p.delete();
                                                }
                                            }

                                            // Delete measure
                                            GAnalytics.getInstance().analyticsEvent(getActivity().getApplication(), m, "deleted");
                                            // The row leaves the adapter and the database in the
                                            // same step, so the list matches storage without a
                                            // reload.
                                            adapter.remove(m);
                                            datasource.deleteMeasure(m);
                                        }

                                        // Refresh adapter
                                        adapter.notifyDataSetChanged();

                                        // Finishing the mode triggers onDestroyActionMode, which
                                        // clears the highlight colors; control then runs on into
                                        // the negative case, which only breaks.
                                        mode.finish();
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // No
                                        break;
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.delete_measures_title));
                        builder.setMessage(getString(R.string.delete_measures_message));
                        builder.setPositiveButton(getString(R.string.yes), dialogClickListener);
                        builder.setNegativeButton(getString(R.string.no), dialogClickListener);
                        builder.show();

                        result = true;

                        break;
                    default:
                        break;
                }

                return result;
            }

            @Override
            public void onDestroyActionMode(final ActionMode mode) {
                // Remove selection
                for (int i = 0; i < list.getChildCount(); i++) {
                    // Resets the background of every child view the list currently holds.
                    list.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
    }

    @Override
    public void onResume() {
        // The source is reopened here because onPause closed it; the adapter is cleared before
        // adding, so repeated resumes never duplicate rows.
        datasource.open();

        // Refresh adapter
        adapter.clear();
        adapter.addAll(datasource.getAllMeasures());
        adapter.notifyDataSetChanged();

        super.onResume();
    }

    @Override
    public void onPause() {
        datasource.close();

        super.onPause();
    }

}
