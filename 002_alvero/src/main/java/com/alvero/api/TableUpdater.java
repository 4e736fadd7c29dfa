package com.alvero.api;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Supplied by the caller of ControllerImpl.updateDatabaseTables: it tells the stamp of each table
 * it holds and reads the agent's update.
 */
public interface TableUpdater {
  /**
   * Asked per table index; the test's updater simply returns the index as its stamp.
   */
  int getModificationStamp(int table);

  void updateTables(DataInputStream in) throws IOException;
}
