/*
 * Reloads saved progress and status into ProgressManager from progress.json and status.json in the
 * given directory. recoverStatus reads progress first and then status. A file that does not exist
 * is skipped, and any error is logged as a warning rather than thrown, so startup goes on without
 * the recovered state.
 */
package oracle.upgrade.autoupgrade.jobManager.kickoff;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.upgrade.autoupgrade.utils.progress.ProgressManager;
import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

public class ProgressStatusRecovery {

    private final String baseLogDir;
    private final UpgLogger logger;
    private final Language lang = Language.getInstance();

    public ProgressStatusRecovery(String baseLogDir, UpgLogger logger) {
        this.baseLogDir = baseLogDir;
        this.logger = logger;
    }

    /**
     * Both reads share one try block, so if reading progress throws, status is not read at all.
     * The finally block closes whichever reader is still held, which covers a read that failed
     * before reaching its own close.
     */
    public void recoverStatus() {
        String orgStatusFile = baseLogDir + Constants.FILE_SEP + "status.json";
        String orgProgressFile = baseLogDir + Constants.FILE_SEP + "progress.json";
        JsonReader jsonReader = null;
        try {
            //Read progress
            if (new File(orgProgressFile).exists()) {
                jsonReader = Json.createReader(new InputStreamReader(new FileInputStream(new File(orgProgressFile))));
                JsonObject home = jsonReader.readObject();
                ProgressManager.getInstance().readProgress(home);
                jsonReader.close();
            }
            //Read status
            if (new File(orgStatusFile).exists()) {
                jsonReader = Json.createReader(new InputStreamReader(new FileInputStream(new File(orgStatusFile))));
                JsonObject home = jsonReader.readObject();
                ProgressManager.getInstance().readStatus(home);
                jsonReader.close();
            }

        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.warn(lang.entxt("CAN_NOT_INITIATE_PROGRESS_OBJECTS"));
        } finally {
            try {
                if (jsonReader != null) {
                    jsonReader.close();
                }

            } catch (Exception ee) {
                logger.warn(lang.entxt("JSONREADER_CAN_NOT_BE_CLOSED"));
            }
        }
    }
}
