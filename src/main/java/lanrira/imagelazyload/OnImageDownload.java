/*
 * Callback that receives a downloaded bitmap with its source URL and target ImageView.
 */
package lanrira.imagelazyload;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface OnImageDownload {
    void onDownloadSucc(Bitmap bitmap,String url,ImageView imageView);
}
