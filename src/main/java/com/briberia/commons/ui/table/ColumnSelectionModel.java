/*
 * Wraps a ListSelectionModel so that its six selection-changing calls (set, add and remove
 * interval, anchor, lead, clear) are dropped while allowChanges is false. Reads, index shifts, the
 * adjusting flag, the mode and listener registration always pass straight to the wrapped model.
 */
package com.briberia.commons.ui.table;

import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Wraps the column selection model of a MultiHeaderTable so that selection changes can be ignored
 * for a while, as during an incremental copy drag. Everything else passes to the wrapped model.
 */
public class ColumnSelectionModel implements ListSelectionModel
{
   private final ListSelectionModel model;

   /**
    * Starts true, so the wrapper behaves exactly like the wrapped model until
    * setAllowChanges(false).
    */
   private boolean allowChanges = true;

   public ColumnSelectionModel(final ListSelectionModel model)
   {
      this.model = model;
   }

   /**
    * @param allowChanges false to ignore every selection change until this is called with true
    */
   public void setAllowChanges(final boolean allowChanges)
   {
      this.allowChanges = allowChanges;
   }

   public void setSelectionInterval(final int index0, final int index1)
   {
      // A dropped call is not queued; calling setAllowChanges(true) later does not replay it.
      if (allowChanges)
         model.setSelectionInterval(index0, index1);
   }

   public void addSelectionInterval(final int index0, final int index1)
   {
      if (allowChanges)
         model.addSelectionInterval(index0, index1);
   }

   public void removeSelectionInterval(final int index0, final int index1)
   {
      if (allowChanges)
         model.removeSelectionInterval(index0, index1);
   }

   public void setAnchorSelectionIndex(final int index)
   {
      if (allowChanges)
         model.setAnchorSelectionIndex(index);
   }

   public void setLeadSelectionIndex(final int index)
   {
      if (allowChanges)
         model.setLeadSelectionIndex(index);
   }

   public void clearSelection()
   {
      if (allowChanges)
         model.clearSelection();
   }

   public int getMinSelectionIndex()
   {
      return model.getMinSelectionIndex();
   }

   public int getMaxSelectionIndex()
   {
      return model.getMaxSelectionIndex();
   }

   public boolean isSelectedIndex(final int index)
   {
      return model.isSelectedIndex(index);
   }

   public int getAnchorSelectionIndex()
   {
      return model.getAnchorSelectionIndex();
   }

   public int getLeadSelectionIndex()
   {
      return model.getLeadSelectionIndex();
   }

   public boolean isSelectionEmpty()
   {
      return model.isSelectionEmpty();
   }

   public void insertIndexInterval(final int index, final int length, final boolean before)
   {
      // Index shifts pass even while changes are blocked, so the selection stays aligned with the
      // columns when some are inserted or removed.
      model.insertIndexInterval(index, length, before);
   }

   public void removeIndexInterval(final int index0, final int index1)
   {
      model.removeIndexInterval(index0, index1);
   }

   /**
    * Passes through regardless of allowChanges.
    */
   public void setValueIsAdjusting(final boolean valueIsAdjusting)
   {
      model.setValueIsAdjusting(valueIsAdjusting);
   }

   public boolean getValueIsAdjusting()
   {
      return model.getValueIsAdjusting();
   }

   public void setSelectionMode(final int selectionMode)
   {
      model.setSelectionMode(selectionMode);
   }

   public int getSelectionMode()
   {
      return model.getSelectionMode();
   }

   /**
    * Listeners sit on the wrapped model, so they hear only the changes that got through, plus any
    * made on the wrapped model directly.
    */
   public void addListSelectionListener(final ListSelectionListener listener)
   {
      model.addListSelectionListener(listener);
   }

   public void removeListSelectionListener(final ListSelectionListener listener)
   {
      model.removeListSelectionListener(listener);
   }
}
