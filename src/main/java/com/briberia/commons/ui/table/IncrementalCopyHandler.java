package com.briberia.commons.ui.table;

/**
 * Incremental copy handler for {@link com.briberia.commons.ui.table.MultiHeaderTable}.
 *
 * @see com.briberia.commons.ui.table.DefaultIncrementalCopyHandler
 */
public interface IncrementalCopyHandler {

   /**
    * Writes into toRow a value derived from the cell at fromRow.
    */
   void handleVerticalIncrementalCopy(int fromRow, int column, int toRow);

   boolean doesColumnSupportOverallIncrementalCopy(int column);
}
