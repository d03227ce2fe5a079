package ch.galmevel.windoo.activity.main;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windoo.R;

import java.util.ArrayList;

/**
 * Custom Menu Adapter used to display menu drawer
 * 
 */
public class MenuAdapter extends ArrayAdapter<String> {
	Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param layoutResourceId
	 * @param data
	 */
	public MenuAdapter(Context context, int layoutResourceId,
			ArrayList<String> data) {
		super(context, layoutResourceId, data);
		// Kept to load drawables, while titles are read through getContext().
		this.context = context;
	}

	/**
	 * called when getView is called for every item contained in the drawer
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// retrieve current menu name
		String menu = getItem(position);

		final ViewHolder holder;
		// if the display has not been done yet, inflate the view manually
		if (view == null) {
			// Inflated without a parent, so the row layout's own root parameters are not applied
			// against the list.
			view = View.inflate(getContext(),
					R.layout.main_navigation_menu_item, null);

			// instantiate the viewholder
			holder = new ViewHolder();
			holder.title = (TextView) view
					.findViewById(R.id.menu_item_row_label);
			holder.image = (ImageView) view
					.findViewById(R.id.menu_item_row_image);
			// The holder is stored on the view so recycled rows skip findViewById.
			view.setTag(holder);
		}
		// if the view has already been displayed (view recycling (more
		// peformance)
		else {
			holder = (ViewHolder) view.getTag();
		}

		// Set image using holder class
		Drawable symbol;

		// if menu is live
		if (menu.equals(getContext().getString(R.string.title_section1))) {
			// Icons are picked by comparing the item to the localized section titles. An unmatched
			// title gets the live icon.
			symbol = context.getResources().getDrawable(R.drawable.live);
		}
		// if menu is history
		else if (menu.equals(getContext().getString(R.string.title_section2))) {
			symbol = context.getResources().getDrawable(R.drawable.history);
		}
		// if menu is settings
		else if (menu.equals(getContext().getString(R.string.title_section3))) {
			symbol = context.getResources().getDrawable(R.drawable.settings);
		}
		// if menu is map
		else if (menu.equals(getContext().getString(R.string.title_section4))) {
			symbol = context.getResources().getDrawable(R.drawable.map);
		}
		// if menu is dev
		else if (menu.equals(getContext().getString(R.string.title_section5))) {
			symbol = context.getResources().getDrawable(R.drawable.dev);
		}
		// in any case, the symbol is the live one
		else {
			symbol = context.getResources().getDrawable(R.drawable.live);
		}

		// display symbol
		holder.image.setImageDrawable(symbol);

		// Set title using holder class
		holder.title.setText(menu.toUpperCase());

		return view;
	}

	/**
	 * Holder used to access objects instantiated in the inlfate of menu-item
	 * layout
	 */
	static class ViewHolder {
		/**
		 * Filled once per inflated row and reused on every recycle.
		 */
		ImageView image;
		TextView title;
	}
}
