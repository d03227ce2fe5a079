package ch.galmevel.windoo.utils.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import ch.galmevel.windoo.R;
import ch.galmevel.windoo.model.Measure;
import ch.galmevel.windoo.utils.WindooFileManager;
import ch.galmevel.windoo.utils.WindooSystemInfo;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.Semaphore;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Posts one measure to the measures server as {"measurement": {...}, "version_app", "version_os",
 * "picture"}, the picture being the stored photo in base64 when the measure has one.
 */
public class SendToWindooTask extends AsyncTask<Measure, Void, String> {
	private Context context;
	private ProgressDialog dialog;
	private CompleteListener listener;
	private Semaphore sem;

	/**
	 * @param sem: released once the photo is written (see ImageCheck), or null when there is
	 * nothing to wait for
	 */
	public SendToWindooTask(Context ctx, CompleteListener com, Semaphore sem) {
		context = ctx;
		listener = com;
		this.sem = sem;

		dialog = ProgressDialog.show(context,
				context.getString(R.string.loading_title), context.getString(R.string.loading_message), true);
	}

	protected String doInBackground(Measure... measures) {
		String retour = null;
		try {
			// Waits until the photo has been written
			if (sem != null) {
				sem.acquire();
			}
			Measure measure = measures[0];
			JSONObject json = new JSONObject();
			json.put("measurement", measure.toJson());
			json.put("version_app", WindooSystemInfo.getVersionApp(context));
			json.put("version_os", WindooSystemInfo.getVersionOS());
			if (measure.hasPicture()) {
				File file = WindooFileManager.getInstance().getFilePicture(measure.getPictureGuid());
				if (file.exists()) {
					byte[] data = new byte[(int) file.length()];
					DataInputStream in = new DataInputStream(new FileInputStream(file));
					in.readFully(data);
					in.close();
					json.put("picture", Base64.encodeToString(data, Base64.NO_WRAP));
				}
			}

			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(context.getString(R.string.url_server) + context.getString(R.string.url_api));
			StringEntity entity = new StringEntity(json.toString(), "UTF-8");
			entity.setContentType("application/json");
			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 2xx gives null
			if (status >= 200 && status < 300) {
				retour = EntityUtils.toString(response.getEntity(), "UTF-8");
			}
		} catch (Exception e) {
			// a failed request yields a null result
		}
		return retour;
	}

	protected void onPostExecute(String result) {
		dialog.dismiss();
		listener.resultCallback(result);
	}
}
