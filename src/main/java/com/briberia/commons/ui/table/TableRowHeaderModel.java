package com.briberia.commons.ui.table;

/**
 * Model of the side header of a MultiHeaderTable: one label per table row.
 */
public interface TableRowHeaderModel
{
   String getRowHeaderLabel(int row);

   void addRowHeaderUpdateListener(RowHeaderUpdateListener listener);

   void removeRowHeaderUpdateListener(RowHeaderUpdateListener listener);
}
