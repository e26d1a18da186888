/*
 * Turns an HTTP response body into a JSONObject for either a loader or a task. Both interface
 * methods read the whole stream as one string in the given encoding and parse it, using neither
 * the caller nor the content length. A malformed document is logged with its stack trace and
 * yields null instead of an exception.
 */
package com.quavilio.commons.parser;

import android.support.v4.content.Loader;
import android.util.Xml;

import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.task.DataTask;
import com.quavilio.commons.task.HttpDataTask;
import com.quavilio.commons.util.StreamUtils;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsea un JSON Object.
 * Implementa la interfaz {@link com.quavilio.commons.loader.HttpDataLoader.DataLoaderParser} y
 * {@link com.quavilio.commons.task.HttpDataTask.DataTaskParser} para ser usada como parser de un {@link
 * com.quavilio.commons.loader.DataLoader} o un {@link com.quavilio.commons.task.DataTask}.
 */
public class JsonParser implements HttpDataLoader.DataLoaderParser<JSONObject>, HttpDataTask.DataTaskParser<JSONObject> {

    private static final Logger LOG = LoggerFactory.getLogger(JsonParser.class);


    @Override
    public JSONObject onDataLoaderParser(Loader<JSONObject> loader, InputStream inputStream, Xml.Encoding encoding, long contentLength) {

        JSONObject jsonObject = null;
        try {
            // The full body is buffered into a String first, because the JSONObject constructor
            // used here takes the complete text.
            String jsonResult = StreamUtils.readInputStream(inputStream, encoding);
            jsonObject = new JSONObject(jsonResult);
        } catch (JSONException e) {
            LOG.error(e.getMessage(), e);
        }

        return jsonObject;
    }


    @Override
    public JSONObject onDataParser(DataTask<JSONObject> dataTask, InputStream inputStream, Xml.Encoding encoding, long contentLength) {

        JSONObject jsonObject = null;
        try {
            // These are the same steps as the loader path, so a change to one should be mirrored
            // in the other to keep loaders and tasks parsing alike.
            String jsonResult = StreamUtils.readInputStream(inputStream, encoding);
            jsonObject = new JSONObject(jsonResult);
        } catch (JSONException e) {
            LOG.error(e.getMessage(), e);
        }

        return jsonObject;
    }
}
