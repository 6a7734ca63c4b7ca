/*
 * Runs a value supplier as one task on the database executor and hands the result on in a fixed
 * order: an optional before-task, then the supplier, then a worker callback on the same thread,
 * and last a UI callback posted to the main looper. Setters return the command so calls can chain,
 * and they should be set before execute, since the task reads them when it runs.
 */
package database;

import android.os.Handler;
import android.os.Looper;

import logging.Logger;

public class DatabaseCommand<DATA> {
    protected Runnable beforeTask;

    public interface ValueSupplier<T> {
        T get();
    }

    public interface Callback<T> {
        void onResult(T result);
    }

    private Handler mainHandler;
    private ValueSupplier<DATA> provider;
    protected Callback<DATA> workerCallback;
    protected Callback<DATA> uiCallback;

    public DatabaseCommand(ValueSupplier<DATA> provider) {
        mainHandler = new Handler(Looper.getMainLooper());
        this.provider = provider;
    }

    public void execute() {
        DatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try{

                    if(beforeTask != null) {
                        beforeTask.run();
                    }

                    // An exception from the before-task, the supplier or the worker callback lands
                    // in the catch below, so no later step runs; the UI callback runs afterwards
                    // on the main thread, outside this try.
                    final DATA data = getData();

                    if(workerCallback != null) {
                        workerCallback.onResult(data);
                    }

                    if(uiCallback != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                uiCallback.onResult(data);
                            }
                        });
                    }

                }
                catch (Exception e) {
                    Logger.error("DataBaseCommand", "Error while running DataBaseCommand. Exception: " + e);
                    Logger.logException("DataBaseCommand", e);
                }
            }
        });
    }

    public DATA getData() {
        return provider.get();
    }

    public DatabaseCommand<DATA> setWorkerCallback(Callback<DATA> workerCallback) {
        this.workerCallback = workerCallback;
        return this;
    }

    public DatabaseCommand<DATA> setUiCallback(Callback<DATA> uiCallback) {
        this.uiCallback = uiCallback;
        return this;
    }

    public DatabaseCommand<DATA> setBeforeTask(Runnable beforeTask) {
        this.beforeTask = beforeTask;
        return this;
    }
}
