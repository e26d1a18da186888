package com.quavilio.commons.manager.file;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestiona la obtención, consulta, si existe o no, de los diferentes ficheros de la aplicación.
 */
public class FileManager {

    /**
     * Only a logger is declared. The class has no operations.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FileManager.class);
}
