/*
 * Builds each history row from a measure. A row shows a title with temperature and wind in the
 * user's units, a relative creation time, a thumbnail and a published marker. Row views are reused
 * through a holder stored as the view tag, so every field is set on each call to keep recycled
 * rows from showing stale content.
 */
package ch.galmevel.windoo.activity.history;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.utils.Converter;
import ch.galmevel.windoo.utils.WindooFileManager;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class MeasureAdapter extends ArrayAdapter<Measure> {
    static final String TAG = "MeasureAdapter";
    private Context context;
    private Converter convert;
    private SharedPreferences prefs;
    /**
     * Fixed at exactly one decimal, so 21 shows as 21.0 and 7.46 as 7.5.
     */
    private NumberFormat formatter;

    public MeasureAdapter(final Context context, final int layoutResourceId, final List<Measure> data) {
        super(context, layoutResourceId, data);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        convert = Converter.getInstance(context);
        formatter = NumberFormat.getInstance();
        formatter.setMinimumFractionDigits(1);
        formatter.setMaximumFractionDigits(1);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder = null;
        final Measure measure = getItem(position);

        // A null convertView means no row can be recycled, so one is inflated and its child views
        // are cached in a new holder; otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = android.view.View.inflate(getContext(), R.layout.history_measure_row, null);
            holder = new ViewHolder();
            holder.historyTitle = (TextView) convertView.findViewById(R.id.historyTitle);
            holder.historySubtitle = (TextView) convertView.findViewById(R.id.historyDetails);
            holder.historyImage = (ImageView) convertView.findViewById(R.id.historyImage);
            holder.historyPublished = (ImageView) convertView.findViewById(R.id.historyPublished);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Each value is converted to the user's unit and followed by that unit's friendly name
        // from preferences, giving temperature, unit, a slash, wind speed, unit.
        holder.historyTitle.setText(formatter.format(convert.toUserTemperature(measure.getTemperature())) + " " + convert.getFriendlyName(prefs.getString("temperature", context.getString(R.string.settings_temperature_default))) + " / " + formatter.format(convert.toUserWindSpeed(measure.getWind())) + " " + convert.getFriendlyName(prefs.getString("speed", context.getString(R.string.settings_speed_default))));
        // Creation time is shown relative to now with a minimum resolution of zero, so even very
        // recent measures get a relative phrase.
        holder.historySubtitle.setText(DateUtils.getRelativeTimeSpanString(measure.getCreatedAt().getTime(), new Date().getTime(), 0));

        // Refresh thumb.
        if (measure.getPictureGuid() != null) {
            final File imgFile = WindooFileManager.getInstance().getFilePicture(measure.getPictureGuid());
            if (imgFile.exists()) {
                // The file URI is percent-decoded before it is passed to the image loader, which
                // then sets the thumbnail on the holder's view.
                ImageLoader.getInstance().displayImage(Uri.decode(Uri.fromFile(imgFile).toString()), holder.historyImage);
            } else {
                holder.historyImage.setImageResource(R.drawable.no_picture);
            }
        } else {
            holder.historyImage.setImageResource(R.drawable.no_picture);
        }

        if (measure.isPublished()) {
            holder.historyPublished.setImageResource(R.drawable.ic_action_cloud);
        } else {
            // A transparent drawable hides the marker without changing the image view's
            // visibility.
            holder.historyPublished.setImageResource(android.R.color.transparent);
        }

        return convertView;
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    static class ViewHolder {
        TextView historyTitle;
        TextView historySubtitle;
        ImageView historyImage;
        ImageView historyPublished;
    }
}
