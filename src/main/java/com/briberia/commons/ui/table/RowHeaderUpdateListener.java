package com.briberia.commons.ui.table;

/**
 * Listens to data model changes which are mean't to a change in the row header.
 * 
 * 
 */
public interface RowHeaderUpdateListener
{
   /**
    * Fired when the rowHeader has changed.
    * 
    * @param row
    *           the first row that has been modified.
    */
   void rowHeaderModified(int row);
}
