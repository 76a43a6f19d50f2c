/*
 * Stand-in for the haibison lockpattern library's LoadingView, which no registry here serves: an
 * AsyncTask (doInBackground off the UI thread, onPostExecute on it) that shows the given view
 * while it runs, as the pattern fragments use it.
 */
package haibison.android.lockpattern.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

public abstract class LoadingView<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final View mLoadingView;

    public LoadingView(Context context, View loadingView) {
        mLoadingView = loadingView;
    }

    @Override
    protected void onPreExecute() {
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.VISIBLE);
    }

    /** Callers override this and call super, which hides the loading view. */
    @Override
    protected void onPostExecute(Result result) {
        if (mLoadingView != null)
            mLoadingView.setVisibility(View.GONE);
    }
}
