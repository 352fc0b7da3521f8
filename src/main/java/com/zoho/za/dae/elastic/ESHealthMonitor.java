/*
 * Checks at regular runs that every Elasticsearch data path is still writable and reasonably fast.
 * Class loading deletes any old err.txt, reads elasticsearch.yml from the config folder one level
 * above the working directory, and collects its data paths. Each run writes random bytes to a
 * temporary file on every data path, forces them to disk, times the write and deletes the file. A
 * write slower than two seconds only logs a warning. Any I/O failure records an error code and the
 * failing path in err.txt, then shuts the wrapper down.
 */
package com.zoho.za.dae.elastic;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.util.IOUtils;
import org.elasticsearch.ElasticsearchException;
import org.elasticsearch.common.UUIDs;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.env.Environment;
import org.joda.time.DateTime;

public class ESHealthMonitor implements Runnable {
    public static final Logger LOGGER = Loggers.getLogger(ESHealthMonitor.class);
    /**
     * Resolves to user.dir/../config, so the result depends on the directory the process was
     * started from.
     */
    public static final Path ES_CONFIG = Paths.get(System.getProperty("user.dir") + File.separator + ".." +
                                                           File.separator + "config");
    /**
     * A relative path, resolved against the working directory each time it is used.
     */
    public static final Path ERR_FILE = Paths.get("err.txt");
    /**
     * Generated once at class load, so every check writes the same bytes.
     */
    private static final byte[] RANDOM_DATA = UUIDs.randomBase64UUID().getBytes(StandardCharsets.UTF_8);
    private static final String TEMP_FILE = "es.temp";
    private static final List<Path> DATA_PATHS = new ArrayList<>();
    private static final TimeValue SLOW_DISK_THRESHOLD = new TimeValue(2L, TimeUnit.SECONDS);

    static {
        // If any step here throws IOException, DATA_PATHS stays empty and every later run checks
        // nothing.
        try {
            Files.deleteIfExists(ERR_FILE);
            Settings settings = Settings.builder().loadFromPath(ES_CONFIG.resolve("elasticsearch.yml")).build();
            for (String path : Environment.PATH_DATA_SETTING.get(settings)) {
                LOGGER.info("adding path [{}] to data path list", path);
                DATA_PATHS.add(Paths.get(path));
            }
        } catch (IOException e) {
            LOGGER.error("init failed [{}]", e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        fsHealthCheck();
    }

    private void fsHealthCheck() {
        for (Path path : DATA_PATHS) {
            try {
                Path tempPath = path.resolve(TEMP_FILE);
                Files.deleteIfExists(tempPath);
                long writeStartTime = System.currentTimeMillis();
                try (OutputStream os = Files.newOutputStream(tempPath)) {
                    os.write(RANDOM_DATA);
                    // The fsync sits inside the timed block, so the measured time covers reaching
                    // the disk, not just the OS cache.
                    IOUtils.fsync(tempPath, false);
                }
                long totalTime = System.currentTimeMillis() - writeStartTime;
                // A slow disk is only logged, and the loop moves on to the next path.
                if (totalTime > SLOW_DISK_THRESHOLD.millis()) {
                    LOGGER.warn("FS data path [{}] is not healthy, disk is responding in [{}ms], threshold [{}ms]", path, totalTime,
                            SLOW_DISK_THRESHOLD.millis());
                }
                // The delete is inside the try, so a file that cannot be deleted is also treated
                // as an inaccessible path.
                Files.delete(tempPath);
            } catch (IOException e) {
                LOGGER.error("[{}] is not accessible, shutting down...", path, e);
                Properties error = new Properties();
                error.setProperty("code", ESErrorCodes.getErrorMessage(ESErrorCodes.ErrorCode.DATA_PATH_NON_ACCESSIBLE));
                error.setProperty("comment", path.toString());
                exitWithError(error);
            }
        }
    }

    private void exitWithError(Properties prop) {
        try (OutputStream fileOutputStream = Files.newOutputStream(ERR_FILE)) {
            // The timestamp becomes the comment line at the top of the properties file.
            prop.store(fileOutputStream, DateTime.now().toString());
        } catch (IOException e) {
            // If err.txt cannot be written, this exception propagates and the shutdown below is
            // skipped.
            throw new ElasticsearchException(e);
        }
        ESWrapperManager.shutdown(0);
    }
}
