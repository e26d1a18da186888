package com.quavilio.commons.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quavilio.commons.util.StreamUtils;
import com.quavilio.commons.util.Utils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestiona el acceso a los diferentes tipos de recursos de la aplicación.
 */
public class ResourceManager {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceManager.class);

    /**
     * Obtiene un recurso del directorio assets de la aplicación.
     *
     * @param context  Interfaz de información general sobre el entorno de la aplicación.
     * @param fileName Nombre del fichero asset.
     * @param resType  Tipo de recurso, define el tipo de objeto devuelto.
     *
     * @return Recurso solicitado.
     */
    public static Object getAssets(Context context, String fileName, ResourceType resType) {

        // Stays null for every failure path, so null is the only failure signal the caller gets.
        Object object = null;

        // Returns null when any argument is missing, before any asset is opened.
        if (context == null || !Utils.hasValue(fileName) || resType == null) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(fileName);
            if (inputStream != null) {
                switch (resType) {
                    case STRING:
                        object = StreamUtils.readInputStream(inputStream);
                        break;
                    case DRAWABLE:
                        object = Drawable.createFromStream(inputStream, fileName);
                        break;
                    case OBJECT:
                        try {
                            // Deserialization errors are logged and leave the result null instead
                            // of reaching the outer catch.
                            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
                            object = objectInputStream.readObject();
                        } catch (IOException e) {
                            LOG.error(e.getMessage());
                        } catch (ClassNotFoundException e) {
                            LOG.error(e.getMessage());
                        }
                        break;
                    case PROPERTIES:
                        object = new Properties();
                        ((Properties) object).load(inputStream);
                        break;
                    case STREAM:
                        // The open stream itself is returned. The finally block skips closing it,
                        // so the caller owns it and must close it.
                        object = inputStream;
                        break;
                    default:
                        break;
                }
            }
        } catch (FileNotFoundException e) {
            LOG.error(e.getMessage());
        } catch (IOException e) {
            // Any read failure is logged and the method returns null or a partially filled result.
            // No exception is thrown.
            LOG.error(e.getMessage());
        } finally {
            // The stream is handed to the caller when it is the requested resource
            if (inputStream != null && object != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return object;
    }

    /**
     * Tipos de recurso.
     */
    public enum ResourceType {
        /**
         * Recurso de tipo Drawable.
         */
        DRAWABLE,
        /**
         * Recurso de tipo Properties.
         */
        PROPERTIES,
        /**
         * Recurso de tipo Object.
         */
        OBJECT,
        /**
         * Recurso de tipo String.
         */
        STRING,
        /**
         * Recurso de tipo stream.
         */
        STREAM
    }
}
