package com.briberia.commons.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The side header of a MultiHeaderTable: one header cell per table row, aligned with the rows,
 * labelled by a TableRowHeaderModel. In the table's row selection mode, the cell of the selected
 * row holds the copy zone, from which the overall incremental copy of that row is dragged.
 */
public class TableRowHeader extends JPanel
{
   private static final long serialVersionUID = 1L;

   private static final int TEXT_MARGIN = 10;

   private final MultiHeaderTable table;

   private final TableRowHeaderModel model;

   /**
    * Set by autoResize to the width of the widest label.
    */
   private int preferredWidth = 0;

   public TableRowHeader(final MultiHeaderTable table, final TableRowHeaderModel model)
   {
      this.table = table;
      this.model = model;
      model.addRowHeaderUpdateListener(new RowHeaderUpdateListener()
      {
         public void rowHeaderModified(final int row)
         {
            repaint();
         }
      });
      // The copy zone follows the row selection and goes when a column is selected.
      final ListSelectionListener repaintListener = new ListSelectionListener()
      {
         public void valueChanged(final ListSelectionEvent e)
         {
            repaint();
         }
      };
      table.getSelectionModel().addListSelectionListener(repaintListener);
      table.getColumnModel().getSelectionModel().addListSelectionListener(repaintListener);
   }

   /** {@inheritDoc} */

   @Override
   public void paintComponent(final Graphics g)
   {
      super.paintComponent(g);

      for (int row = 0; row < table.getRowCount(); row++)
      {
         // Each cell takes the height and position of its table row.
         final Rectangle rowRectangle = table.getCellRect(row, 0, true);
         final Component component = getRendererComponent(row);
         component.setSize(getWidth(), rowRectangle.height);
         final Graphics cellGraphics = g.create(0, rowRectangle.y, getWidth(), rowRectangle.height);
         component.paint(cellGraphics);
         cellGraphics.dispose();
      }

      final Rectangle incrementalCopyZone = getIncrementalCopyZone();
      if (incrementalCopyZone != null)
      {
         g.setColor(Color.BLACK);
         g.fillRect(incrementalCopyZone.x, incrementalCopyZone.y, incrementalCopyZone.width,
                  incrementalCopyZone.height);
      }
   }

   /**
    * The table's copy zone size, in the bottom-right corner of the selected row's cell. It is null
    * without a handler, a selected row, or in cell selection mode (a selected column).
    */
   private Rectangle getIncrementalCopyZone()
   {
      final int row = table.getSelectedRow();
      if (table.getIncrementalCopyHandler() == null || row == -1 || table.getSelectedColumn() != -1)
         return null;
      final Rectangle rowRectangle = table.getCellRect(row, 0, true);
      final int size = MultiHeaderTable.INCREMENTAL_COPY_ZONE_SIZE;
      return new Rectangle(getWidth() - size, rowRectangle.y + rowRectangle.height - size, size, size);
   }

   private boolean isOverIncrementalCopyZone(final MouseEvent e)
   {
      final Rectangle incrementalCopyZone = getIncrementalCopyZone();
      return incrementalCopyZone != null && incrementalCopyZone.contains(e.getPoint());
   }

   private Component getRendererComponent(final int row)
   {
      return table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table,
               model.getRowHeaderLabel(row), false, false, row, -1);
   }

   /** {@inheritDoc} */

   @Override
   public Dimension getPreferredSize()
   {
      return new Dimension(preferredWidth, table.getPreferredSize().height);
   }

   /**
    * Fits the width to the widest label.
    */
   public void autoResize()
   {
      int width = 0;
      for (int row = 0; row < table.getRowCount(); row++)
         width = Math.max(width, getRendererComponent(row).getPreferredSize().width + TEXT_MARGIN);
      preferredWidth = width;
      // The scroll pane is laid out at once, so the table's viewport has its final width when the
      // table sizes its columns next.
      invalidate();
      final Container scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane.class, this);
      if (scrollPane != null)
         scrollPane.validate();
      repaint();
   }

   /**
    * Pressing or dragging on the cells selects those rows, and a click on the corner selects every
    * row, both in the table's row selection mode. A press in the copy zone makes its row the source
    * of an overall incremental copy, and the release copies it into the other selected rows.
    */
   public void installMouseListeners(final MultiHeaderTable.TableCorner corner)
   {
      final MouseAdapter rowSelectionListener = new MouseAdapter()
      {
         private int anchorRow = -1;

         @Override
         public void mousePressed(final MouseEvent e)
         {
            final boolean overIncrementalCopyZone = isOverIncrementalCopyZone(e);
            anchorRow = rowAt(e);
            if (anchorRow != -1)
            {
               table.setRowSelectionMode();
               table.setRowSelectionInterval(anchorRow, anchorRow);
               if (overIncrementalCopyZone)
               {
                  table.setIncrementalCopySourceRow(anchorRow);
                  table.resetIncrementalCopyColumn();
                  table.repaint();
               }
            }
         }

         @Override
         public void mouseReleased(final MouseEvent e)
         {
            // An Escape on the table during the drag clears the source and skips the copy.
            final int sourceRow = table.getIncrementalCopySourceRow();
            if (sourceRow != MultiHeaderTable.NO_ROW)
            {
               table.beginIncrementalCopy();
               try
               {
                  for (final int targetRow : table.getSelectedRows())
                     if (targetRow != sourceRow)
                        for (int column = 0; column < table.getColumnCount(); column++)
                           if (table.doesColumnSupportOverallIncrementalCopy(column))
                              table.getIncrementalCopyHandler().handleVerticalIncrementalCopy(sourceRow,
                                       column, targetRow);
               }
               finally
               {
                  table.endIncrementalCopy();
               }
               table.setIncrementalCopySourceRow(MultiHeaderTable.NO_ROW);
            }
            mouseMoved(e);
         }

         @Override
         public void mouseMoved(final MouseEvent e)
         {
            setCursor(Cursor.getPredefinedCursor(isOverIncrementalCopyZone(e) ? Cursor.CROSSHAIR_CURSOR
                     : Cursor.DEFAULT_CURSOR));
         }

         @Override
         public void mouseDragged(final MouseEvent e)
         {
            final int row = rowAt(e);
            if (anchorRow != -1 && row != -1)
               table.setRowSelectionInterval(anchorRow, row);
         }
      };
      addMouseListener(rowSelectionListener);
      addMouseMotionListener(rowSelectionListener);

      corner.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(final MouseEvent e)
         {
            if (table.getRowCount() > 0)
            {
               table.setRowSelectionMode();
               table.setRowSelectionInterval(0, table.getRowCount() - 1);
            }
         }
      });
   }

   private int rowAt(final MouseEvent e)
   {
      return table.rowAtPoint(new Point(0, e.getY()));
   }
}
