package com.quavilio.commons.task;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.quavilio.commons.cache.DataCache;
import com.quavilio.commons.cache.task.CacheAsyncTask;

import java.io.File;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tarefa asíncrona com suporte a cache.
 *
 * @param <T> Tipo de dados que a tarefa pode suportar.
 */
public abstract class DataCacheTask<T> extends DataTask<T> implements CacheAsyncTask.OnCacheAsyncTaskCallbacks {

    private static final Logger LOG = LoggerFactory.getLogger(DataCacheTask.class);

    /**
     * Default disk cache directory name. HttpDataTask uses it as well.
     */
    public final static String DATA_CACHE_DIR = "dataCache";

    protected DataCache<T> dataCache;
    protected DataCache.DataCacheParams dataCacheParams;

    protected boolean cacheEnabled;
    protected long cacheExpires;
    /**
     * Set once a disk entry is found expired and passed to addToCache on the next store. Nothing
     * here resets it.
     */
    protected boolean cacheDiskExpired;

    protected DataCacheExpired<T> dataCacheExpired;

    public DataCacheTask(Context context) {
        this(context, new DataTaskCacheParams(context, DATA_CACHE_DIR));
    }

    public DataCacheTask(Context context, DataCache.DataCacheParams cacheParams) {

        super(context);
        this.dataCacheParams = cacheParams;
    }

    @Override
    protected void onPreExecute() {

        // A memory hit is stored in data, so DataTask.preDoInBackground returns it and both the
        // disk read and getData are skipped.
        if (isCacheEnabled()) {

            initDataCache();

            T dataFromMemCache = getDataFromMemCache();
            if (dataFromMemCache != null) {
                LOG.debug("[memCache] cache hit!");
                data = dataFromMemCache;
            }
        }

        super.onPreExecute();
    }


    @Override
    public T preDoInBackground() {

        // A memory hit from onPreExecute comes back here first. The disk is read only when it is
        // null.
        T dataFromCache = super.preDoInBackground();
        if (dataFromCache == null) {
            if (isCacheEnabled()) {

                dataFromCache = getDataFromDiskCache();
                if (dataFromCache != null) {
                    LOG.debug("[diskCache] cache hit!");
                }
            }
        }

        return dataFromCache;
    }

    @Override
    public void postDoInBackground(T data) {

        super.postDoInBackground(data);
        // Null results are never stored. Any non-null result is stored, including data that came
        // from the cache.
        if (data != null) {
            if (isCacheEnabled()) {
                LOG.debug("cache was stored!");
                storeDataOnCache(data);
            }
        }
    }

    @Override
    protected void onPostExecute(T data) {

        super.onPostExecute(data);
        // The cache exists only if caching was enabled.
        if (dataCache != null) {

            // flush, then close
            new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_FLUSH);
            new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLOSE);
        }
    }

    protected void initDataCache() {

        // Only the first call creates and initialises the cache. onCloseCacheInternal nulls it, so
        // a later run creates it again.
        if (dataCache == null) {

            // context must be a FragmentActivity, or this cast throws ClassCastException.
            dataCache = DataCache.getInstance(((FragmentActivity) context).getSupportFragmentManager(), dataCacheParams);
            new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_INIT_DISK_CACHE);
        }
    }

    protected T getDataFromMemCache() {
        T data = null;

        if (dataCache != null) {
            data = dataCache.getFromMemCache(getDataId());
            if (isDataCacheExpired(data)) {
                LOG.debug("data cache is expired!");
                data = null;
            }
        }

        return data;
    }

    protected T getDataFromDiskCache() {
        T data = null;
        if (dataCache != null) {
            data = dataCache.getFromDiskCache(getDataId());
            if (isDataCacheExpired(data)) {
                LOG.debug("data cache is expired!");
                // Remembered so the fresh result replaces the expired disk entry when it is
                // stored.
                cacheDiskExpired = true;
                data = null;
            }
        }

        return data;
    }

    protected boolean isDataCacheExpired(T data) {

        boolean expired;
        // The custom callback is consulted only for non-null data. Everything else goes to
        // handleDataCacheExpired.
        if (dataCacheExpired != null && data != null) {

            expired = dataCacheExpired.onDataCacheExpired(this, data, cacheExpires);
        } else {

            expired = handleDataCacheExpired(data, cacheExpires);
        }

        return expired;
    }

    /**
     * By default every entry counts as expired. Without a DataCacheExpired callback or an
     * override, cache hits are always discarded.
     */
    protected boolean handleDataCacheExpired(T data, long dateExpires) {
        return true;
    }

    protected void storeDataOnCache(T data) {

        if (dataCache != null && data != null) {

            dataCache.addToCache(getDataId(), data, cacheDiskExpired);
        }
    }

    @Override
    public void onInitDiskCacheInternal() {

        LOG.debug(" ");
        if (dataCache != null) {

            dataCache.initDiskCache();
        }
    }

    @Override
    public void onClearCacheInternal() {
        LOG.debug(" ");
        if (dataCache != null) {

            dataCache.clearCache();
        }
    }

    @Override
    public void onFlushCacheInternal() {
        LOG.debug(" ");
        if (dataCache != null) {

            dataCache.flush();
        }
    }

    @Override
    public void onCloseCacheInternal() {
        LOG.debug(" ");
        if (dataCache != null) {

            dataCache.close();
            // Cleared so initDataCache builds a fresh instance next time.
            dataCache = null;
        }
    }

    protected abstract String getDataId();

    public void clearCache() {

        new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLEAR);
    }

    public void flushCache() {

        new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_FLUSH);
    }

    public void closeCache() {

        new CacheAsyncTask(this).execute(CacheAsyncTask.MESSAGE_CLOSE);
    }

    public DataCache.DataCacheParams getDataCacheParams() {
        return dataCacheParams;
    }

    public DataCacheTask<T> setDataCacheParams(DataCache.DataCacheParams dataCacheParams) {
        this.dataCacheParams = dataCacheParams;
        return this;
    }


    protected boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public DataCacheTask<T> setCacheEnabled(boolean cacheEnabled) {
        // With no expiry given, the cutoff is the current time.
        return setCacheEnabled(cacheEnabled, 0);
    }

    public DataCacheTask<T> setCacheEnabled(boolean cacheEnabled, long dateExpires) {
        return setCacheEnabled(cacheEnabled, dateExpires, null);
    }

    public DataCacheTask<T> setCacheEnabled(boolean cacheEnabled, long dateExpires, DataCacheExpired<T> dataCacheExpired) {

        this.cacheEnabled = cacheEnabled;

        this.dataCacheExpired = dataCacheExpired;
        // The cutoff is computed when this setter runs, not when the task executes. For example,
        // at 1,000,000 ms with dateExpires 60,000 it is 940,000.
        this.cacheExpires = Calendar.getInstance().getTimeInMillis() - dateExpires;
        return this;
    }


    /**
     * Interfaz de un callback que debe gesionar el estado de la caché de datos
     * ({@link com.quavilio.commons.cache.DataCache}).
     *
     * @param <T> Tipo de dados que a tarefa pode suportar.
     */
    public interface DataCacheExpired<T> {
        /**
         * Avisa si los datos han expirado o no, en función de la fecha indicada.
         *
         * @param dataCacheTask Tarefa asíncrona con soporte a caché.
         * @param data          Datos devueltos desde la caché.
         * @param expires       Fecha de expiración a controlar.
         *
         * @return {@code true} si los datos han expirado.
         */
        public boolean onDataCacheExpired(DataCacheTask<T> dataCacheTask, T data, long expires);
    }

    /**
     * Cache parameters with the default configuration, keyed by a directory name or an explicit
     * directory.
     */
    public static class DataTaskCacheParams extends DataCache.DataCacheParams {

        /**
         * Crea un objeto {@link DataTaskCacheParams} con la configuración por defecto.
         *
         * @param context  Interface sobre la información global de un entorno de aplicación y sus funciones relacionadas.
         * @param uniqueName El nombre del directorio de la caché a crear en el almacenamiento.
         */
        public DataTaskCacheParams(Context context, String uniqueName) {
            super(context, uniqueName);
        }

        /**
         * Crea un objeto {@link DataTaskCacheParams} con la configuración por defecto.
         *
         * @param diskCacheDir Directorio único.
         */
        public DataTaskCacheParams(File diskCacheDir) {
            super(diskCacheDir);
        }
    }

}
