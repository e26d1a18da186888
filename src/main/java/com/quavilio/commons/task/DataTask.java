package com.quavilio.commons.task;

import android.content.Context;
import android.os.AsyncTaskImproved;

import com.quavilio.commons.loader.DataLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tarefa asíncrona con suporte a distintos tipos de formatos de respuesta.
 *
 * @param <T> Tipo de dados que a tarefa pode suportar.
 */
public abstract class DataTask<T> extends AsyncTaskImproved<Void, Float, T> {

    private static final Logger LOG = LoggerFactory.getLogger(DataTask.class);

    /**
     * A preset value is returned by preDoInBackground and stops getData from running.
     */
    protected T data;

    protected Context context;

    protected DataLoader.ErrorMessage errorMessage;

    protected AsyncTaskCallbacks<T> callbacks;

    /**
     * Interfaz de devolución de llamada de ejecución de Task asíncrona.
     */
    public interface AsyncTaskCallbacks<T> {

        /**
         * Invocado para indicar qie la tarefa se está preparando.
         */
        public void onPreExecute();

        /**
         * Invocado para indicar el progreso de la tarefa.
         *
         * @param progress Progreso de la tarefa.
         */
        public void onProgressUpdate(float progress);

        /**
         * Invocado una vez finalizada la ejecución de la tarefa.
         *
         * @param dataTask Tarefa asíncrona.
         * @param data     Datos devueltos por la tarefa asíncrona.
         */
        public void onPostExecute(DataTask<T> dataTask, T data);

    }

    /**
     * Kept for the task's lifetime. DataCacheTask casts it to FragmentActivity.
     */
    public DataTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();
        if (callbacks != null) {
            callbacks.onPreExecute();
        }
    }

    /**
     * Puede ser usado para pre-ejecutar el batch.
     *
     * @return {@link T}
     */
    public T preDoInBackground() {

        LOG.debug("");
        return data;
    }

    @Override
    protected T doInBackground(Void... params) {

        LOG.debug("");
        T data = preDoInBackground();
        // getData runs only when the pre step produced nothing.
        if (data == null) {
            data = getData();
            if (data != null) {
                LOG.debug("data was downloaded!");
            }
        }

        // Always called, with null, downloaded data or a cache hit.
        postDoInBackground(data);

        return data;
    }

    /**
     * Puede ser usado para post-ejecutar el batch.
     *
     * @param data Datos
     */
    public void postDoInBackground(T data) {

        LOG.debug("");
    }

    @Override
    protected void onProgressUpdate(Float... progress) {

        super.onProgressUpdate(progress);
        // Only the first value is forwarded. A null or empty array, or a null first element, is
        // ignored.
        if (callbacks != null && progress != null && progress.length > 0 && progress[0] != null) {
            callbacks.onProgressUpdate(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(T data) {

        super.onPostExecute(data);
        if (callbacks != null) {
            callbacks.onPostExecute(this, data);
        }
    }

    /**
     * Returns null on failure. Subclasses record the reason in errorMessage.
     */
    protected abstract T getData();

    public DataLoader.ErrorMessage getErrorMessage() {

        return errorMessage;
    }

    /**
     * Establece la implementación de la interface {@link AsyncTaskCallbacks}.
     *
     * @param asyncTaskCallbacks Callbacks para el control de los estados de la tarea.
     *
     * @return {@link DataTask}.
     */
    public DataTask<T> setAsyncTaskCallbacks(AsyncTaskCallbacks<T> asyncTaskCallbacks) {

        this.callbacks = asyncTaskCallbacks;
        return this;
    }

    /**
     * Devuelve la {@link Context} asociada a la tarefa.
     *
     * @return {@link Context}.
     */
    public Context getContext() {

        return context;
    }

}
