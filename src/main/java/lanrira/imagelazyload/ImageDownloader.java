/*
 * Fetches an image on a background thread and stores it on external storage under the last segment
 * of its URL. It then decodes the bitmap from that file and hands it to the callback on the
 * activity's UI thread. A file already cached is reused without any network access.
 */
package lanrira.imagelazyload;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 异步加载图片, 缓存在外部存储的dir目录下
public class ImageDownloader {

	// 一次只取一张图片, 同一图片不会同时写两次缓存
	private static final ExecutorService executor = Executors
			.newSingleThreadExecutor();

	public void imageDownload(final String url, final ImageView imageView,
			final String dir, final Activity activity,
			final OnImageDownload download) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					File file = new File(Environment.getExternalStorageDirectory()
							+ dir, url.substring(url.lastIndexOf('/') + 1));
					if (!file.exists()) {
						InputStream in = new URL(url).openStream();
						byte[] data = in.readAllBytes();
						in.close();
						// Directories and the file are created only after the whole download
						// succeeded, so a failed fetch leaves no partial file.
						file.getParentFile().mkdirs();
						FileOutputStream out = new FileOutputStream(file);
						out.write(data);
						out.close();
					}
					final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					// A file that does not decode produces no callback.
					if (bitmap != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								download.onDownloadSucc(bitmap, url, imageView);
							}
						});
					}
				} catch (Exception e) {
					// Failures are only printed; the callback is never called for them.
					e.printStackTrace();
				}
			}
		});
	}
}
