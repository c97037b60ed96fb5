package oracle.upgrade.commons.processes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import oracle.upgrade.commons.context.Constants;
import oracle.upgrade.commons.lang.Language;
import oracle.upgrade.commons.logger.UpgLogger;

/**
 * This class start a Thread to read output of a given process and write it to
 * the log file
 *
 */
public class ReadInputStream extends Thread {

  private final Language lang = Language.getInstance();
  private final InputStream inputStream;
  private final StringBuffer outputBuffer;
  private final String fileName;
  private final UpgLogger logger;

  /**
   * @param inputStream InputStream whose content is read
   * @param outputBuffer To append lines into
   * @param fileName to store the output of process
   * @param logger use to log information
   */
  private ReadInputStream(InputStream inputStream, StringBuffer outputBuffer, String fileName, UpgLogger logger) {
    this.logger = logger;
    this.inputStream = inputStream;
    this.outputBuffer = outputBuffer;
    this.fileName = fileName;
    setName("async_read");
  }

  public ReadInputStream(InputStream inputStream, String fileName, String threadId, UpgLogger logger) {
    setName(threadId);
    this.logger = logger;
    this.inputStream = inputStream;
    this.outputBuffer = null;
    this.fileName = fileName;
  }

  @Override
  public void run() {
    String line = null;
    FileWriter fstream = null;
    BufferedWriter out = null;
    BufferedReader bufferedReader = null;
    logger.info(lang.entxt("START"));
    try {
      logger.info(lang.entxt("BEGIN") + lang.entxt("SETUP_READER"));
      InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
      bufferedReader = new BufferedReader(inputStreamReader);
      logger.info(lang.entxt("END") + lang.entxt("SETUP_READER"));
      if (this.fileName != null) {
        logger.info(lang.entxt("BEGIN") + lang.entxt("SETUP_WRITER"));
        //true tells to append data.
        fstream = new FileWriter(this.fileName, true);
        out = new BufferedWriter(fstream);
        logger.info(lang.entxt("END") + lang.entxt("SETUP_WRITER"));
      }
      logger.info(lang.entxt("BEGIN") + lang.entxt("READING_OUTPUT"));
      while ((line = bufferedReader.readLine()) != null) {
        if (out != null) {
          out.write(line);
          out.newLine();
          out.flush();
        } else {
          if (outputBuffer != null) {
            outputBuffer.append(line).append(Constants.NEW_LINE);
          }
        }
      }
      logger.info(lang.entxt("END") + lang.entxt("READING_OUTPUT"));
      if (out != null) {
        logger.info(lang.entxt("BEGIN") + lang.entxt("CLOSE_FILE", this.fileName));
        out.close();
      }
      logger.info(lang.entxt("END") + lang.entxt("CLOSE_FILE", this.fileName));
      bufferedReader.close();
      logger.info(lang.entxt("STOP"));
    } catch (IOException e) {
      String msgeng = lang.entxt("IOEXCEPTION_ERROR") + " " + e.getMessage();
      String msgloc = lang.txt("IOEXCEPTION_ERROR");
      logger.error(msgeng, e, msgloc);
    } catch (NullPointerException e) {
      String msgeng = lang.entxt("NULLPOINTER_ERROR") + " " + e.getMessage();
      String msgloc = lang.txt("NULLPOINTER_ERROR");
      logger.error(msgeng, e, msgloc);
    } finally {
      closeQuietly(out);
      closeQuietly(fstream);
      closeQuietly(bufferedReader);
    }

  }

  private static void closeQuietly(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (IOException e) {
        // ignore
      }
    }
  }

  /**
   * Start a new thread to read a given process output stream and it to the log
   * file
   *
   * @param inputStream - InpuStream to write to log file
   * @param outputBuffer - Buffer to hold data from input stream
   * @param fileName - name of log file where to write the data from inputStrem
   * @param logger - {@code UpgLogger} to be used to write messages to the log file
   * @return A new instance of {@code oracle.upgrade.commons.processes.ReadInputStream}
   */
  public static Thread asynchronousRead(InputStream inputStream, StringBuffer outputBuffer, String fileName, UpgLogger logger) {
    Language lang = Language.getInstance();
    logger.info(lang.entxt("START"));
    ReadInputStream readInputStream = new ReadInputStream(inputStream, outputBuffer, fileName, logger);
    readInputStream.start();
    logger.info(lang.entxt("START"));
    return readInputStream;
  }
}
