/*
 * Gathers settings for a DBUpgradeInspector through chained setters, then create() fills each
 * unset path with a default and passes the builder itself to the inspector's constructor. The
 * before, during and after files default to new temp files. The log and temp directories default
 * to java.io.tmpdir. The failed-checks log name is derived from the resolved log directory and the
 * stage. The getters return the resolved values once create has run.
 */
package oracle.upgrade.commons.dbinspector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import oracle.upgrade.commons.dbinspector.tools.ChecksSet;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.logger.UpgLogger;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.tracing.Stage;

public class DBUIBuilder {
  private final UpgradeConfig uc;
  private final UpgLogger logger;
  private File beforeUpgPFile = null;
  private File duringUpgPFile = null;
  private File afterUpgPFile = null;
  private String logsBase = null;
  private String tempDir = null;
  private SteadyData steadyData = null;
  /**
   * Default stage when stage() is never called; create also uses it to build the default
   * failed-checks log name.
   */
  private Stage stage = Stage.PRECHECKS;
  private ChecksSet checksSet = ChecksSet.AUTOUPGRADE;
  private String failedChecksLogName = null;
  private final String systemTempDir = System.getProperty("java.io.tmpdir");

  private DBUIBuilder(UpgradeConfig uc, UpgLogger logger) {
    this.uc = uc;
    this.logger = logger;
  }

  public static DBUIBuilder newInstance(UpgradeConfig uc, UpgLogger logger) {
    return new DBUIBuilder(uc, logger);
  }

  /**
   * Requires steadyData to be set, otherwise Objects.requireNonNull throws NullPointerException.
   * Defaults are written back into the fields, so a second create reuses the same temp files
   * rather than making new ones.
   */
  public DBUpgradeInspector create() {
    Objects.requireNonNull(steadyData);
    try {
      if (beforeUpgPFile == null) {
        beforeUpgPFile = Files.createTempFile("before", ".txt").toFile();
      }
      if (duringUpgPFile == null) {
        duringUpgPFile = Files.createTempFile("during", ".txt").toFile();
      }
      if (afterUpgPFile == null) {
        afterUpgPFile = Files.createTempFile("after", ".txt").toFile();
      }
      if (logsBase == null) {
        logsBase = systemTempDir;
      }

      if (tempDir == null) {
        tempDir = systemTempDir;
      }
      // Runs after logsBase gets its default, so the name never starts with null. For example,
      // logsBase /tmp and stage PRECHECKS give /tmp/failed_prechecks.log. A name set through
      // failedChecksLogName is kept as given.
      if (failedChecksLogName == null) {
        failedChecksLogName = logsBase + File.separator + "failed_" + stage.name().toLowerCase() + ".log";
      }
    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      throw new IllegalStateException(e.getMessage());
    }
    return new DBUpgradeInspector(this);
  }

  public DBUIBuilder before(String before) {
    beforeUpgPFile = new File(before);
    return this;
  }

  public DBUIBuilder after(String after) {
    afterUpgPFile = new File(after);
    return this;
  }

  public DBUIBuilder during(String during) {
    duringUpgPFile = new File(during);
    return this;
  }

  public DBUIBuilder logsBase(String logsBase) {
    // Creates only the last path element. If the parent is missing, createDirectory throws, this
    // is rethrown as IllegalStateException, and the field keeps its earlier value.
    if(!Files.exists(Paths.get(logsBase))) {
      try {
        Files.createDirectory(Paths.get(logsBase));
        this.logsBase = logsBase;
      } catch (IOException e) {
        throw new IllegalStateException(e.getMessage());
      }
    } else {
      this.logsBase = logsBase;
    }
    return this;
  }

  public DBUIBuilder tempDir(String tempDir) {
    this.tempDir = tempDir;
    return this;
  }

  public DBUIBuilder steadyData(SteadyData steadyData) {
    this.steadyData = steadyData;
    return this;
  }

  public DBUIBuilder stage(Stage stage) {
    this.stage = stage;
    return this;
  }

  public DBUIBuilder autoupgradeMode() {
    this.checksSet = ChecksSet.AUTOUPGRADE;
    return this;
  }

  public DBUIBuilder preupgradeMode() {
    this.checksSet = ChecksSet.PREUPGRADE;
    return this;
  }

  public DBUIBuilder failedChecksLogName(final String name) {
    failedChecksLogName = name;
    return this;
  }

  public UpgradeConfig getUc() {
    return uc;
  }

  public UpgLogger getLogger() {
    return logger;
  }

  public File getBeforeUpgPFile() {
    return beforeUpgPFile;
  }

  public File getDuringUpgPFile() {
    return duringUpgPFile;
  }

  public File getAfterUpgPFile() {
    return afterUpgPFile;
  }

  public String getLogsBase() {
    return logsBase;
  }

  public String getTempDir() {
    return tempDir;
  }

  public SteadyData getSteadyData() {
    return steadyData;
  }

  public Stage getStage() {
    return stage;
  }

  public ChecksSet getChecksSet() {
    return checksSet;
  }

  public String getFailedChecksLogName() {
    return failedChecksLogName;
  }
}
