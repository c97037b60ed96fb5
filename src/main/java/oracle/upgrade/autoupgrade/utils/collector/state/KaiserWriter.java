/*
 * Keeps the latest of several byte payloads in a ring of redundancy files, indexed by one control
 * file. The control file holds a header of ints, the file count, the index last written, one
 * timestamp per file and the length-prefixed absolute path of each file. saveData writes the next
 * file in the ring, then records that index and time in the control file; readData returns one
 * file's payload. A recovery instance reopens an existing control file and the files it lists, and
 * getLastWrite with getPreviousState lets a caller walk back from the newest copy.
 */
package oracle.upgrade.autoupgrade.utils.collector.state;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.upgrade.commons.io.StdUtil;

public final
class KaiserWriter {

  private final RandomAccessFile controlFile;
  private final List<RandomAccessFile> redundancyFiles = new ArrayList<>();

  /**
   * Timestamps use this pattern, and its 22-character length fixes the width of every write-cycle
   * slot.
   */
  private static final String dateFormat        = "yy-MM-dd HH:mm:ss.SSSS";
  private static final int INT_LENGTH           = 4;
  private static final int ZERO                 = 0;
  private static final int DATETIME_LENGTH      = dateFormat.length();
  private static final String EOF               = System.getProperty("line.separator") + "\0";
  private static final String MODE              = "rw";
  private static final int[] FILE_SIGNATURE     = {
    0xca,
    0xfe,
    0xba,
    0xbe,
    0x00,
    0x41,
    0x75,
    0x74,
    0x6f,
    0x55,
    0x70,
    0x67,
    0x72,
    0x61,
    0x64,
    0x65,
    0x5B,
    0x31,
    0x5D
  };

  /**
   * Taken from an existing control file when there is one; the constructor argument is used only
   * when a new control file is created.
   */
  private final int totalFiles;

  private final long HEADERS_ZONE      = ZERO;
  /**
   * Each signature entry takes four bytes, so with 19 entries the file count sits at byte 76, the
   * last-write index at 80 and the timestamps from 84.
   */
  private final long TOTAL_FILES       = HEADERS_ZONE  + (INT_LENGTH * FILE_SIGNATURE.length);
  private final long LAST_WRITE        = TOTAL_FILES   + INT_LENGTH;
  private final long WRITE_CYCLES      = LAST_WRITE    + INT_LENGTH;
  /**
   * Start of the path records, after one 22-byte timestamp per file; with 4 files that is 84 + 88
   * = 172.
   */
  private final long FILES_LOCATION;

  private KaiserWriter(String fileName, int redundancyFiles) {
    RandomAccessFile control = null;
    try {

      this.controlFile = new RandomAccessFile(fileName, MODE);
      control = this.controlFile;
      // A negative count means recovery: the existing control file is read as it stands.
      if (redundancyFiles < 0) {
        this.totalFiles = readInt(controlFile, TOTAL_FILES);
        FILES_LOCATION = WRITE_CYCLES + (this.totalFiles * DATETIME_LENGTH);
        for (Map.Entry<Integer, String> e : getFiles().entrySet()) {
          this.redundancyFiles.add(new RandomAccessFile(e.getValue(), MODE));
        }
      } else {
        // An existing non-empty control file wins over the requested count, so the same name
        // reuses its original ring size and paths.
        if (this.controlFile.length() > 0) {
          this.totalFiles = readInt(controlFile, TOTAL_FILES);
          FILES_LOCATION = WRITE_CYCLES + (this.totalFiles * DATETIME_LENGTH);
          // read the files
          for (Map.Entry<Integer, String> e : getFiles().entrySet()) {
            this.redundancyFiles.add(new RandomAccessFile(e.getValue(), MODE));
          }
        } else {
          this.totalFiles = redundancyFiles;
          FILES_LOCATION = WRITE_CYCLES + (this.totalFiles * DATETIME_LENGTH);
          initControlFile(fileName, redundancyFiles);
        }
      }
    } catch (IOException e) {
      // Any I/O failure while opening or initialising surfaces as an unchecked
      // IllegalStateException carrying only the message.
      if (control != null) {
        closeFiles();
      }
      throw new IllegalStateException(e.getMessage());
    }
  }

  public static KaiserWriter newInstance(String fileName, int redundancyFiles) {
    return new KaiserWriter(fileName, redundancyFiles);
  }

  public static KaiserWriter newRecoveryInstance(String fileName) {
    return new KaiserWriter(fileName, -1);
  }

  /**
   * Writes the signature, the file count and a last-write index of 0, stamps every cycle slot with
   * one creation time, then creates files named index_controlname beside the control file and
   * records each path as a 4-byte length plus its bytes. The local offset tracks the write
   * position so each seek lands just after the previous field.
   */
  private void initControlFile(String fileName, int totalFiles) throws IOException {
    long offset = ZERO;
    controlFile.seek(offset);
    for (int word : FILE_SIGNATURE) {
      controlFile.writeInt(word);
      offset += INT_LENGTH;
    }

    // set total redundancy files
    controlFile.seek(TOTAL_FILES);
    controlFile.writeInt(totalFiles);
    offset += INT_LENGTH;

    // set last write
    controlFile.seek(LAST_WRITE);
    controlFile.writeInt(ZERO);
    offset += INT_LENGTH;

    // seek to the write cycles
    controlFile.seek(WRITE_CYCLES);
    // initialize the write cycles
    String dateTime = getDateTime();
    File file = new File(fileName);
    for (int i = 0; i < totalFiles; i++) {
      controlFile.writeBytes(dateTime);
      offset += DATETIME_LENGTH;
      controlFile.seek(offset);
    }
    // record the location of the working files
    for (int i = 0; i < totalFiles; i++) {
      String rafName = i + "_" + file.getName();
      File newRaf = new File(file.getParent(), rafName);
      this.redundancyFiles.add(new RandomAccessFile(newRaf, MODE));
      controlFile.writeInt(newRaf.getAbsolutePath().length());
      offset += INT_LENGTH;
      controlFile.seek(offset);
      controlFile.writeBytes(newRaf.getAbsolutePath());
      offset += newRaf.getAbsolutePath().length();
      controlFile.seek(offset);
    }
    offset += INT_LENGTH;
    controlFile.seek(offset);
    controlFile.writeBytes(EOF);
  }

  public synchronized void saveData(byte[] data) throws IOException {

    // After initialisation the stored last write is 0, so the first save goes to file 1, not file
    // 0.
    int next = nextFileToWrite();
    try {
      RandomAccessFile redoRAF = redundancyFiles.get(next);
      // Each redundancy file holds a 4-byte payload length, then the payload, then EOF.
      redoRAF.seek(ZERO);
      redoRAF.writeInt(data.length);
      redoRAF.seek(INT_LENGTH);
      redoRAF.write(data);
      redoRAF.seek(data.length + INT_LENGTH);
      redoRAF.writeBytes(EOF);
    } finally {
      // set last write
      controlFile.seek(LAST_WRITE);
      controlFile.writeInt(next);
      // set the write cycle
      long offset = WRITE_CYCLES + (DATETIME_LENGTH * next);
      String dateTime = getDateTime();
      controlFile.seek(offset);
      controlFile.writeBytes(dateTime);
    }
  }

  private int nextFileToWrite() throws IOException {
    // With 4 files and a last write of 3, 3 + 1 = 4 reaches the count and wraps to 0.
    int lastWrite = getLastWrite() + 1;
    int maxFiles = totalFiles();
    if (lastWrite >= maxFiles) {
      return 0;
    }
    return lastWrite;
  }

  public byte[] readData(int target) throws IOException {
    if (target >= totalFiles() || target < ZERO) {
      throw new IllegalArgumentException("Invalid target " + target);
    }
    RandomAccessFile redoRAF = redundancyFiles.get(target);
    // Reading the length leaves the pointer just past it, so the next read fills the buffer from
    // the payload.
    redoRAF.seek(ZERO);
    int size = redoRAF.readInt();
    if (size > redoRAF.length() - INT_LENGTH) {
      throw new IOException();
    }
    byte[] buffer = new byte[size];
    redoRAF.read(buffer);
    return buffer;
  }

  public int totalFiles() {
    return totalFiles;
  }

  /**
   * Normally returns the index stored in the control file. If that read fails, including a value
   * of 1,000,000 or more rejected by readInt, it scans the cycle timestamps and returns the index
   * of the latest parseable one, keeping the earlier index on ties, or -1 if none parse.
   */
  public int getLastWrite() throws IOException {
    int lastWrite;
    try {
      lastWrite = readInt(controlFile, LAST_WRITE);
    } catch (IOException e) {
      lastWrite = -1;
    }
    if (lastWrite != -1) {
      return lastWrite;
    }
    String mostRecentTimeStamp = null;
    int fileIndex = -1;
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
    for (Map.Entry<Integer, String> e : getCycles().entrySet()) {
      String currentTimeStamp = e.getValue();
      if (mostRecentTimeStamp == null) {
        try {
          LocalDateTime.parse(currentTimeStamp, formatter);
          mostRecentTimeStamp = currentTimeStamp;
          fileIndex = e.getKey();
        } catch (Exception ee) { }
      } else {
        try {
          LocalDateTime previous = LocalDateTime.parse(mostRecentTimeStamp, formatter);
          LocalDateTime current = LocalDateTime.parse(currentTimeStamp, formatter);
          if (previous.compareTo(current) < 0) {
            mostRecentTimeStamp = currentTimeStamp;
            fileIndex = e.getKey();
          }
        } catch (Exception ee) { }
      }
    }
    return fileIndex;
  }

  /**
   * Steps back one slot, wrapping 0 to totalFiles - 1 (3 with four files); the argument itself is
   * not range-checked.
   */
  public int getPreviousState(int lastState) {
    int prevState = lastState - 1;
    if (prevState >= 0) {
      return prevState;
    }
    return (this.totalFiles - 1);
  }

  public void printWriteCycles() throws IOException {
    for (Map.Entry<Integer, String> e : getCycles().entrySet()) {
      StdUtil.println("file #" + e.getKey() + "->[" + e.getValue() + "]");
    }
  }

  public void printFiles() throws IOException {
    for (Map.Entry<Integer, String> e : getFiles().entrySet()) {
      StdUtil.println("file #" + e.getKey() + "->[" + e.getValue() + "]");
    }
  }

  /**
   * Reads totalFiles fixed-width timestamp slots in index order, turning bytes into text with the
   * platform default charset.
   */
  private Map<Integer, String> getCycles() throws IOException {
    Map<Integer, String> map = new LinkedHashMap<>();
    int totalFiles = totalFiles();
    long offset = WRITE_CYCLES;
    controlFile.seek(offset);
    for (int i = 0; i < totalFiles; i++) {
      byte[] buffer = new byte[DATETIME_LENGTH];
      controlFile.read(buffer);
      offset += DATETIME_LENGTH;
      controlFile.seek(offset);
      map.put(i, new String(buffer));
    }
    return map;
  }

  /**
   * Walks the length-prefixed path records from FILES_LOCATION, so totalFiles and FILES_LOCATION
   * must already be set.
   */
  private Map<Integer, String> getFiles() throws IOException {
    int totalFiles = totalFiles();
    Map<Integer, String> map = new LinkedHashMap<>();
    // read the map with written files
    long offset = FILES_LOCATION;
    controlFile.seek(offset);
    for (int i = 0; i < totalFiles; i++) {
      int pathLength = readInt(controlFile, offset);
      offset += INT_LENGTH;
      controlFile.seek(offset);
      byte[] buffer = new byte[pathLength];
      controlFile.read(buffer);
      offset += pathLength;
      map.put(i, new String(buffer));
    }
    return map;
  }

  private String getDateTime() {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
    LocalDateTime now = LocalDateTime.now();
    return formatter.format(now);
  }

  /**
   * Reads a 4-byte big-endian int at the offset; values of 1,000,000 or more raise an IOException
   * with no message.
   */
  private int readInt(RandomAccessFile raf, long offset) throws IOException {
    final int MAX_BUFFER          = 1000000;
    raf.seek(offset);
    int size = raf.readInt();
    // just an arbitrary number
    if (size >= MAX_BUFFER) {
      throw new IOException();
    }
    return size;
  }

  /**
   * Close failures are ignored so every file still gets its close attempt.
   */
  public void closeFiles() {
    try { controlFile.close(); } catch (IOException ignored) { }
    for (RandomAccessFile raf : redundancyFiles) {
      try { raf.close(); } catch (IOException ignored) { }
    }
  }
}
