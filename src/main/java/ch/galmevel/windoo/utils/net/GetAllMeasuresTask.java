/*
 * Fetches the full measure list over HTTP on a background thread while a progress dialog is shown,
 * then hands the body text to a CompleteListener. The constructor opens the dialog at once,
 * doInBackground performs the GET, and onPostExecute closes the dialog and delivers the result, so
 * the listener receives either the response body or null.
 */
package ch.galmevel.windoo.utils.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import ch.galmevel.windoo.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetAllMeasuresTask extends AsyncTask<String, Void, String> {
	private Context context;
	private ProgressDialog dialog;
	private CompleteListener listener;
	
	public GetAllMeasuresTask(Context ctx, CompleteListener com) {
		context = ctx;
		listener = com;	
		
		dialog = ProgressDialog.show(context, 
				context.getString(R.string.loading_title), context.getString(R.string.loading_message),true);
		dialog.show();
	}

	protected String doInBackground(String... urls) {
		
		String retour = null;
		try {

			HttpClient httpclient = new DefaultHttpClient();
			// The address is three string resources joined, followed by .json.
			HttpGet httpget = new HttpGet(context.getString(R.string.url_server)+context.getString(R.string.url_api)+context.getString(R.string.api_token)+".json");
			httpget.setHeader( "Accept-Language", "en-US" );
			
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();
			// Only a 200 status reads the body; any other status leaves the result null.
			if (status == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent(), "UTF-8"));
				StringBuilder builder = new StringBuilder();
				for (String line = null; (line = reader.readLine()) != null;) {
					builder.append(line).append("\n");
				}			
				retour = builder.toString();
			}

		} catch (Exception e) {
			// a failed request yields a null result
		}
		
		return retour;
	}

	protected void onPostExecute(String result) {
        // dismiss the dialog once done
		dialog.dismiss();
		// The result may be null, so the listener must handle that case.
		listener.resultCallback(result);
    }	

}
