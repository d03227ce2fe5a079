package ch.galmevel.windoo.activity.main;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.galmevel.windoo.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment of the navigation drawer: lists the screens of MainActivity in the order of its
 * positions and tells the activity which one is picked.
 */
public class MainNavigationDrawerFragment extends Fragment {

	/**
	 * Implemented by the activity holding the drawer.
	 */
	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mCallbacks = (NavigationDrawerCallbacks) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(
				R.layout.main_navigation_drawer, container, false);
		mDrawerListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectItem(position);
					}
				});
		// Titles in the order of MainActivity's positions: live, history, map,
		// parameters, dev.
		mDrawerListView.setAdapter(new MenuAdapter(getActivity(),
				R.layout.main_navigation_menu_item, new ArrayList<String>(
						Arrays.asList(getString(R.string.title_section1),
								getString(R.string.title_section2),
								getString(R.string.title_section4),
								getString(R.string.title_section3),
								getString(R.string.title_section5)))));
		return mDrawerListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The activity has set up the drawer by now, and its options menu,
		// which needs a position, is not built yet: the app starts on live.
		selectItem(MainActivity.LIVE);
	}

	/**
	 * Sets up the drawer holding this fragment.
	 * 
	 * @param fragmentId
	 *            id of this fragment in the activity's layout
	 * @param drawerLayout
	 *            the DrawerLayout holding it
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		// The options menu depends on whether the drawer is open.
		mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				getActivity().supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				getActivity().supportInvalidateOptionsMenu();
			}
		});
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	/**
	 * Checks the row of the given position without selecting it.
	 */
	public void setPositionItemChecked(int position) {
		mDrawerListView.setItemChecked(position, true);
	}

	private void selectItem(int position) {
		setPositionItemChecked(position);
		mDrawerLayout.closeDrawer(mFragmentContainerView);
		mCallbacks.onNavigationDrawerItemSelected(position);
	}
}
