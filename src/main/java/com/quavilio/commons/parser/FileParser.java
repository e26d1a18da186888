/*
 * Saves an HTTP response body to a file in the disk cache directory, acting as the parser for both
 * an HttpDataLoader and an HttpDataTask. Both public entry points check the caller's type and then
 * hand off to one private method. That method finds the caller's Context, resolves the target file
 * from the name given at construction, streams the data into it and reports percentage progress
 * back through the caller.
 */
package com.quavilio.commons.parser;

import android.content.Context;
import android.support.v4.content.Loader;
import android.util.Xml;

import com.quavilio.commons.loader.HttpDataLoader;
import com.quavilio.commons.task.DataTask;
import com.quavilio.commons.task.HttpDataTask;
import com.quavilio.commons.util.FileUtils;
import com.quavilio.commons.util.StreamUtils;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileParser implements HttpDataLoader.DataLoaderParser<File>, HttpDataTask.DataTaskParser<File> {

    private static final Logger LOG = LoggerFactory.getLogger(FileParser.class);

    /**
     * Name of the target file inside the disk cache directory. It is set only by the constructor,
     * so one instance always writes to the same file.
     */
    private  String filename;

    public FileParser(String filename){
        this.filename=filename;
    }

    @Override
    public File onDataParser(DataTask<File> dataTask, final InputStream inputStream, Xml.Encoding encoding, long contentLength) {

        File file = null;
        if (dataTask != null && dataTask instanceof HttpDataTask) {

            // The cast to Object selects the private overload. Without it, the call would resolve
            // to this same method and recurse endlessly.
            file = onDataParser((Object) dataTask, inputStream, encoding, contentLength);
        }

        return file;
    }

    @Override
    public File onDataLoaderParser(Loader<File> loader, InputStream inputStream, Xml.Encoding encoding, long contentLength) {
        File file = null;
        if (loader != null && loader instanceof HttpDataLoader) {

            file = onDataParser(loader, inputStream, encoding, contentLength);
        }

        return file;
    }


    private File onDataParser(final Object object, final InputStream inputStream, Xml.Encoding encoding, final long contentLength) {
        Context context = null;
        if (object instanceof Loader) {
            context = ((Loader<File>) object).getContext();
        } else if (object instanceof DataTask) {
            context = ((DataTask<File>) object).getContext();
        }

        File file= FileUtils.getDiskCacheDir(context,filename);
        StreamUtils.downloadDataToFile(inputStream, encoding, file, new StreamUtils.OnAmountDownloadListener() {

            @Override
            public void onAmountDownload(int downloadAmount) {
                // downloadAmount is widened to double before dividing so the ratio is not
                // truncated: 512 of 2048 bytes gives 0.25, reported as 25.0.
                float progress = (float) ((((double) downloadAmount) / contentLength) * 100);
                LOG.info(String.format("Downloaded %s of %s bytes (%f) for file", downloadAmount,contentLength , progress));
                // Progress goes to whichever owner started the parse, with HttpDataLoader checked
                // first.
                if (object instanceof HttpDataLoader) {
                    ((HttpDataLoader) object).publishProgress(progress);
                } else if (object instanceof DataTask) {
                    ((DataTask<File>) object).publishProgress(progress);
                }
            }
        });
        return file;
    }



}
