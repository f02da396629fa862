package valnovex.personalaccounting.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A background task: onPreExecute on the calling thread, doInBackground on a worker thread, then
 * onPostExecute on the main thread.
 */
public abstract class AsyncTaskBase<Params, Progress, Result> {

    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected void onCancelled() {
    }

    @SafeVarargs
    public final void executeAsync(Params... params) {
        onPreExecute();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        sExecutor.execute(() -> {
            Result result = doInBackground(params);
            mainHandler.post(() -> onPostExecute(result));
        });
    }

}
