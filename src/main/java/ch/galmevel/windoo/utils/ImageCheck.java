package ch.galmevel.windoo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Semaphore;

/**
 * Scales, rotates and writes the image on its own thread, then releases one permit of the shared
 * semaphore.
 */
public class ImageCheck implements Runnable {

	private final static String TAG = "ImageCheck";
	public final static int MODE_SELECT_FILE = 1;
	public final static int MODE_NEW_FILE = 2;

	private int typeSeletected = 0;

	private String inputPath;
	private String outPath;
	private int degree;

	private Bitmap outputScaleImage;
	private Bitmap outputRotateImage;
	private Bitmap inputImage;
	private float maxImageSize;
	private Semaphore sem;
	private boolean written;
	private Thread activity;
	private boolean running;

	/**
	 * Contructor
	 * @param type: Type of image: select in gallery or take a new image
	 * @param pathImage: The path to get the input image
	 * @param outPath: The path to write the output image
	 * @param maxImageSize: The max value for the biggest side
	 * @param sem: The semaphore
	 * @throws IOException
	 */
	public ImageCheck (int type, String pathImage, String outPath, float maxImageSize, Semaphore sem) throws IOException {
		typeSeletected = type;
		inputPath = pathImage;
		this.outPath =  outPath;
		this.maxImageSize = maxImageSize;
		this.sem = sem;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at a quarter of the width and height. Example: 4000x3000 becomes 1000x750.
		options.inSampleSize = 4;
		// Null when the file cannot be decoded
		inputImage = BitmapFactory.decodeFile(inputPath, options);
	}

	/**
	 * @return true if the thread is running, else false
	 */
	public synchronized boolean isRunning() {
		return running;
	}
	
	/**
	 * Set the running state
	 * @param b: The new state of the thread 
	 */
	private synchronized void setRunning(boolean b) {
		running = b;
	}
	
	/**
	 * Starts the thread (set the state and execute the run method)
	 */
	public void start(){
		Log.d(TAG, "in start");
		// run() never clears the flag, so after one run a new start() does nothing unless stop()
		// was called first.
		if(!isRunning()){
			setRunning(true);
			activity = new Thread(this);
			activity.start();
		}
	}
	
	/**
	 * Stops the thread (just set the state here)
	 */
	public void stop(){
		Log.d(TAG, "in stop");
		// Only the flag changes. A thread already running goes on to the end.
		setRunning(false);
	}

	/**
	 * Get the rotation value in the exif field of the image
	 * @return the rotation value
	 */
	private synchronized int checkImageRotation() {
		Log.d(TAG, "in checkImageRotation");
		int ret = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(inputPath);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		String orientation = (exif != null) ? exif.getAttribute(ExifInterface.TAG_ORIENTATION) : null;
		Log.d(TAG,"Image orientation :"+ orientation);
		// no exif data or no orientation tag: no rotation
		if (orientation == null) {
			return 0;
		}
		// Any other value gives 0, and so does an unreadable file.
		ret = (orientation.equalsIgnoreCase("6"))?90:(orientation.equalsIgnoreCase("8"))?270:(orientation.equalsIgnoreCase("3"))?180:0;
		return ret;
	}

	/**
	 * Rotate the image in function of the rotation value selected in the exif field.
	 * IF OutOfMemory occurs, we assume the input image is the output rotated image.
	 * @param inputFunctionImage: the image to rotate
	 */
	private synchronized void doRotation(Bitmap inputFunctionImage) {
		degree = checkImageRotation();

		if (degree != 0) {
			Log.d(TAG, "in doRotation with degree :"+degree);
			int w = inputFunctionImage.getWidth(), h = inputFunctionImage.getHeight();
			Matrix m = new Matrix();
			m.postRotate(degree); // rotate by the exif degrees
			try {
				outputRotateImage = Bitmap.createBitmap(inputFunctionImage, 0, 
						0, w, h, m, true);
			}catch (OutOfMemoryError e) {
				Log.e(TAG, "Not enought memory to rotate picture");
				//in case of OutOfMemory, the input image become the output
				outputRotateImage = inputFunctionImage;
			}
			Log.d(TAG, "out doRotation");
		}
	}

	/**
	 * Scale the input image so that its biggest side fits the max size
	 */
	private synchronized void doScale(Bitmap in) {
		Log.d(TAG, "in doScale");
		// Example: max 800 and 1000x750 give ratio min(0.8, 1.067) = 0.8, so 800x600. Smaller
		// images are scaled up: 400x300 also becomes 800x600.
		final float ratio = Math.min(
				this.maxImageSize/ in.getWidth(),
				this.maxImageSize/ in.getHeight());
		final int width = Math.round(ratio * in.getWidth());
		final int height = Math.round(ratio * in.getHeight());
		outputScaleImage = Bitmap.createScaledBitmap(in, width, height, true);
		Log.d(TAG, "out doScale");
	}

	/**
	 * Write the output image compressed in PNG at the outpath
	 */
	private synchronized void doCompressAndWrite(Bitmap in) {
		Log.d(TAG, "in doCompressAndWrite");
		try {
			FileOutputStream out = new FileOutputStream(outPath);
			// PNG is lossless, so Android ignores the quality value of 90.
			written = in.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
		} catch (IOException e) {
			written = false;
			Log.e(TAG, "Error on FileOutputStream "+e.toString());
		}
		Log.d(TAG, "out doCompressAndWrite");
	}

	@Override
	public void run() {

		// The permit is released however the run ends, so a sender waiting on it goes on without
		// the photo.
		try {
			// A file that cannot be decoded leaves nothing to write
			if (inputImage == null) {
				return;
			}

			// Both modes use the same pipeline and write the rotated image first, otherwise the scaled
			// one, otherwise the input. Only MODE_NEW_FILE removes the source afterwards.
			if(typeSeletected == MODE_NEW_FILE){


				doScale(inputImage);
				if (outputScaleImage!=null) {
					doRotation(outputScaleImage);
				}else {
					doRotation(inputImage);
				}

				if (outputRotateImage!=null) {
					doCompressAndWrite(outputRotateImage);
				}else if (outputScaleImage!=null) {
					doCompressAndWrite(outputScaleImage);
				}else {
					doCompressAndWrite(inputImage);
				}

				// The source is removed only once the picture is written
				if (written) {
					deleteSrcFile();
				}

			} else if(typeSeletected == MODE_SELECT_FILE){


				doScale(inputImage);
				if (outputScaleImage!=null) {
					doRotation(outputScaleImage);
				}else {
					doRotation(inputImage);
				}

				if (outputRotateImage!=null) {
					doCompressAndWrite(outputRotateImage);
				}else if (outputScaleImage!=null) {
					doCompressAndWrite(outputScaleImage);
				}else {
					doCompressAndWrite(inputImage);
				}
			}
		} finally {
			unlock();
		}
	}

	
	private void lock(){
		try {
			sem.acquire();
		} catch (InterruptedException e) {
			Log.e(TAG, e.toString());
		}catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	private void unlock(){
		Log.d(TAG, "in unlock");
		try {
			sem.release();
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
	}
	private void deleteSrcFile() {
		File tmp = new File(inputPath);
		// The result of delete() is not checked.
		tmp.delete();
	}
}
