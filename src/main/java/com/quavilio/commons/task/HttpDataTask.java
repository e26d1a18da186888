package com.quavilio.commons.task;

import android.content.Context;
import android.util.Xml;
import android.webkit.URLUtil;

import com.quavilio.commons.cache.DataCache;
import com.quavilio.commons.http.HttpClientHelper;
import com.quavilio.commons.http.entity.ProgressHttpEntityWrapper;
import com.quavilio.commons.loader.DataLoader;
import com.quavilio.commons.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpStatus;
import org.apache.http.conn.ConnectTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tarefa asíncrona con soporte de cache que recibe los datos por protocolo http.
 *
 * @param <T> Tipo de dados que a tarefa pode suportar.
 */
public class HttpDataTask<T> extends DataCacheTask<T> {

    private static final Logger LOG = LoggerFactory.getLogger(HttpDataTask.class);

    protected boolean networkAvailable;

    protected HttpClientHelper.HttpDataParams httpDataParams;
    protected DataTaskParser<T> parserListener;

    protected HttpClientHelper httpClientHelper;

    public HttpDataTask(Context context) {
        this(context, new DataTaskCacheParams(context, DATA_CACHE_DIR));
    }

    public HttpDataTask(Context context, DataCache.DataCacheParams cacheParams) {
        this(context, cacheParams, new HttpClientHelper.DefaultHttpDataParams());
    }

    public HttpDataTask(Context context, DataCache.DataCacheParams cacheParams, HttpClientHelper.HttpDataParams httpDataParams) {

        super(context, cacheParams);
        this.httpDataParams = httpDataParams;
    }

    @Override
    protected void onPreExecute() {

        // Network state is sampled once before the background work. Later changes are not seen by
        // getData.
        networkAvailable = NetworkUtils.isNetworkAvailable(context);
        super.onPreExecute();
    }


    @Override
    protected void onPostExecute(T data) {

        // The helper may be shut down more than once, because downloadData's finally block also
        // calls shutdown.
        if (httpClientHelper != null) {
            httpClientHelper.shutdown();
        }

        super.onPostExecute(data);
    }

    @Override
    protected void onCancelled(T response) {

        super.onCancelled(response);
        if (httpClientHelper != null) {
            httpClientHelper.shutdown();
        }
    }

    @Override
    protected T getData() {

        // Asset sources are tried first, so they work without a network.
        T data = getDataFromAssets();
        if (data == null) {

            if (networkAvailable) {

                data = downloadData();
            } else {
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.CONNECTION, DataLoader.ErrorMessage.NETWORK_NOT_AVAILABLE);
                LOG.error(errorMessage.toString());
            }
        }

        return data;
    }

    /**
     * Obtiene la data desde el assets seteado.
     *
     * @return T data
     */
    private T getDataFromAssets() {

        T data = null;

        // Checking is the source is from assets
        if (URLUtil.isAssetUrl(httpDataParams.httpSource)) {

            InputStream inputStream = null;
            try {

                // AssetManager expects the path relative to the assets folder
                inputStream = context.getAssets().open(httpDataParams.httpSource.substring("file:///android_asset/".length()));
                if (inputStream != null) {
                    // The stream is closed in finally right after parsing, so the parser must
                    // finish reading before it returns.
                    data = process(inputStream);
                }
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOG.error(e.getMessage(), e);
                    }
                }
            }
        }

        return data;
    }

    /**
     * Descarga la data del web service
     *
     * @return T data
     */
    private T downloadData() {

        // Asset sources are read again here. Only a null result leads to the HTTP request.
        T data = getDataFromAssets();
        if(data == null){
            try {

                // A null source returns null without setting errorMessage.
                if (httpDataParams.httpSource != null) {

                    httpClientHelper = new HttpClientHelper(httpDataParams);
                    // Upload progress is republished as task progress. Parsers may publish
                    // download progress on the same channel.
                    httpClientHelper.setUploadProgressCallback(new ProgressHttpEntityWrapper.ProgressCallback() {

                        @Override
                        public void onProgress(float progress) {
                            publishProgress(progress);
                        }
                    });

                    BufferedInputStream bufferedInputStream = httpClientHelper.openStream();
                    // A non-200 status records errorMessage, but the body is still parsed, so data
                    // and an error can both be present. A missing status line sets no error.
                    if (httpClientHelper.getStatusLine() != null && httpClientHelper.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        errorMessage = new DataLoader.ErrorMessage(httpClientHelper.getStatusLine().getStatusCode(), httpClientHelper.getStatusLine().getStatusCode() + " - " + httpClientHelper.getStatusLine().getReasonPhrase());
                    }
                    if (bufferedInputStream != null) {

                        data = process(bufferedInputStream);
                    }
                }
            } catch (ConnectTimeoutException e) {

                LOG.error(e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.TIMEOUT, e.getMessage());
            } catch (SocketTimeoutException e) {

                LOG.error(e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.TIMEOUT, e.getMessage());
            } catch (SocketException e) {

                LOG.error(e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.ERROR, e.getMessage());
            } catch (UnsupportedEncodingException e) {

                LOG.error(e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.ERROR, e.getMessage());
            } catch (IOException e) {

                LOG.error(e.getMessage(), e);
                errorMessage = new DataLoader.ErrorMessage(DataLoader.ErrorMessage.ERROR, e.getMessage());
            } finally {

                // This runs after parsing, so process must consume the stream before returning.
                if (httpClientHelper != null) {
                    httpClientHelper.shutdown();
                }
            }

        }
        return data;
    }

    /**
     * Processa os dados obtidos.
     *
     * @param inputStream Stream de leitura dos dados.
     */
    protected T process(InputStream inputStream) {

        // Without a parser, null is returned and no errorMessage is set.
        T data = null;
        if (parserListener != null) {
            data = parserListener.onDataParser(this, inputStream, httpDataParams.httpEncoding, httpDataParams.httpContentLength);
        }

        return data;
    }

    @Override
    protected String getDataId() {
        // The source string is the cache key, so tasks with the same source share cache entries.
        return httpDataParams.httpSource;
    }

    /**
     * Devolve os parâmetros http da tarefa.
     *
     * @return {@link HttpClientHelper.HttpDataParams}.
     */
    public HttpClientHelper.HttpDataParams getHttpDataParams() {
        return httpDataParams;
    }

    /**
     * Asigna los parámetros http de la tarefa.
     *
     * @param httpDataParams {@link HttpClientHelper.HttpDataParams}.
     *
     * @return {@link HttpDataTask}.
     */
    public HttpDataTask<T> setHttpDataParams(HttpClientHelper.HttpDataParams httpDataParams) {

        this.httpDataParams = httpDataParams;
        return this;
    }

    public HttpDataTask<T> setSource(String source, DataTaskParser<T> dataTaskParser) {

        // Defaults to UTF-8.
        return setSource(source, Xml.Encoding.UTF_8, dataTaskParser);
    }

    /**
     * Set de la fuente de datos y su formato de codificación caracteres.
     *
     * @param source         Fuente de los datos.
     * @param encoding       Codificacion de los caracteres de los datos.
     * @param dataTaskParser Parser de datos.
     *
     * @return {@link HttpDataTask}.
     */
    public HttpDataTask<T> setSource(String source, Xml.Encoding encoding, DataTaskParser<T> dataTaskParser) {

        // This mutates the current params object, so a params instance shared with other tasks
        // changes for them too.
        this.httpDataParams.httpSource = source;
        this.httpDataParams.httpEncoding = encoding;

        this.parserListener = dataTaskParser;

        return this;
    }

    public HttpClientHelper getHttpClientHelper() {
        return httpClientHelper;
    }

    public String getSource() {
        return httpDataParams.httpSource;
    }

    public long getContentLength() {
        return httpDataParams.httpContentLength;
    }

    /**
     * Parser de datos para los datos obtenidos.
     */
    public interface DataTaskParser<T> {
        /**
         * Invocado una vez que los datos han sido descargados, procesa los datos.
         *
         * @param dataTask      Tarefa asíncrona con soporte a caché que descarga los datos.
         * @param inputStream   Stream de datos.
         * @param encoding      Codificación de los datos.
         * @param contentLength Tamaño de los datos.
         *
         * @return {@link T}.
         */
        public T onDataParser(DataTask<T> dataTask, InputStream inputStream, Xml.Encoding encoding, long contentLength);
    }

}
