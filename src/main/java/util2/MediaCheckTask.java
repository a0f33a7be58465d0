/*
 * Asks MediaHelper in call whether metadata can be retrieved for a path. In onPostExecute it
 * passes that Boolean and the path to the stored context, if that context is an EditMediaActivity
 * still held.
 */
package util2;

import android.content.Context;

import com.briderio.blurimagevideo.activities.EditMediaActivity;

import java.lang.ref.WeakReference;

import app.blur.model.BaseListener;

public class MediaCheckTask extends BaseListener<Boolean> {

    /**
     * Weak so that a pending check does not keep the activity alive; once the activity is
     * collected, the instanceof test fails and the result is dropped.
     */
    private final WeakReference<Context> contextRef;
    private final String path;

    public MediaCheckTask(Context context, String path) {
        this.contextRef = new WeakReference<>(context);
        this.path = path;
    }

    @Override
    public Boolean call() {
        return MediaHelper.isMetaDataRetrieverSupported(path);
    }

    @Override
    public void onPostExecute(Boolean object) {
        if (contextRef.get() instanceof EditMediaActivity) {
            ((EditMediaActivity) contextRef.get()).onMetaDataSupportChecked(object, this.path);
        }
    }
}
