/*
 * Holds one shared StateKeeper that serialises the live job table into checkpoints, written
 * through a KaiserWriter ring of four redundancy files beside the configured state file.
 * newInstance creates the instance on first call and reset clears it; createCheckpoint saves a
 * snapshot and stop closes the writer's files.
 */
package oracle.upgrade.autoupgrade.utils.collector.state;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.upgrade.autoupgrade.config.Settings;
import oracle.upgrade.commons.helpers.ObjectSerializer;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.Job;

public final
class StateKeeper {

  private final Language lang = Language.getInstance();
  private final File stateFile;
  private final UpgLogger logger;
  private final Map<Integer, Job> jobsTable;
  private final KaiserWriter writer;

  private static StateKeeper instance = null;
  private static final int TOTAL_REDUNDANT_FILES      = 4;

  private StateKeeper(Map<Integer, Job> jobsTable, Settings settings) {
    this.logger = settings.getLogger();
    this.jobsTable = jobsTable;
    this.stateFile = new File(settings.getStateFile());
    this.writer = KaiserWriter.newInstance(stateFile.getAbsolutePath(),
                                           TOTAL_REDUNDANT_FILES);
  }

  // closing the writing buffer will be local to this class
  public static StateKeeper newInstance(final Map<Integer, Job> jobsTable,
                                        final Settings settings) {
    // Later calls return the existing instance and ignore their arguments until reset is called.
    if (StateKeeper.instance == null) {
      StateKeeper.instance = new StateKeeper(jobsTable, settings);
    }
    return StateKeeper.instance;
  }

  public static void reset() {
    StateKeeper.instance = null;
  }

  public synchronized void createCheckpoint() {
    // An empty job table writes nothing, so the previous checkpoint stays the latest.
    if (jobsTable.size() == 0) return;
    byte[] buffer = null;
    try {
      // The table is copied first and the copy serialised, so the serialiser works on a fixed set
      // of entries.
      Map<Integer, Job> clone = new ConcurrentHashMap<>(jobsTable);
      buffer = ObjectSerializer.serialize(clone);
    } catch (IOException e) {
      logger.warn(lang.entxt("SK_1", stateFile.getAbsoluteFile()), e);
    }
    // Serialisation and write failures are only logged as warnings; the caller never sees them.
    if (buffer == null) return;
    try {
      writer.saveData(buffer);
    } catch (IOException e) {
      logger.warn(lang.entxt("SK_2", stateFile.getAbsoluteFile()), e);
    }
  }

  /**
   * stop leaves the shared instance in place; reset must be called before a new one can be
   * created.
   */
  public void stop() {
    logger.info(lang.entxt("SK_8"));
    writer.closeFiles();
  }

}
