package com.briberia.commons.ui.table;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A portion of header that can span multiple columns
 * 
 * 
 */
public class TableHeaderLayer extends JPanel
{
   private static final long serialVersionUID = 1L;
   private static final String TEXT_SAMPLE = "X";
   /**
    * When a column is resized, the cursor might not be exactly on the line between two columns. We will use a pixel
    * interval to still make it works.<br>
    * This is the width of each zone.
    */
   private static final int RESIZE_ZONE_WIDTH = 3;
   private final MultiHeaderTable table;
   private final TableHeaderModel tableHeaderModel;
   /**
    * Holds the last pointer position from motion events. getMousePosition returns it, and it is
    * null before the first move.
    */
   private Point mousePosition = null;

   /**
    * Creates a new TableHeaderLayer
    * 
    * @param table
    *           the table for which we need a new table header layer.
    * @param tableHeaderModel
    *           the table header model to build this layer
    */
   public TableHeaderLayer(final MultiHeaderTable table, final TableHeaderModel tableHeaderModel)
   {
      /*
       * Sanity checks
       */
      assert table != null;
      assert tableHeaderModel != null;

      this.table = table;
      this.tableHeaderModel = tableHeaderModel;

      addMouseMotionListener(new MouseMotionAdapter()
      {
         @Override
         public void mouseDragged(final MouseEvent e)
         {
            mousePosition = e.getPoint();
         }

         @Override
         public void mouseMoved(final MouseEvent e)
         {
            mousePosition = e.getPoint();
         }
      });

      final TableHeaderLayerMouseListener tableHeaderLayerMouseListener = new TableHeaderLayerMouseListener();
      /*
       * Hook TableHeaderLayerMouseListener to this header
       */
      addMouseListener(tableHeaderLayerMouseListener);
      addMouseMotionListener(tableHeaderLayerMouseListener);

      // Without registration Swing never asks getToolTipText for this panel.
      ToolTipManager.sharedInstance().registerComponent(this);
   }

   /** {@inheritDoc} */

   @Override
   public void paintComponent(final Graphics g)
   {
      super.paintComponent(g);

      int column = 0;
      int x = 0;
      for (int cell = 0; cell < tableHeaderModel.getCellCount(); cell++)
      {
         final String label = tableHeaderModel.getCellLabel(cell);
         final Component component = getTableCellRendererComponent(table, label, false, false, -1, -1);

         int width = 0;
         // The column counter is shared across cells, so each cell uses up its span of columns in
         // order. Its width is the sum of their header rectangles: spans 2 and 3 over 50 px
         // columns give a 100 px cell at x 0 and a 150 px cell at x 100.
         for (int span = 0; span < tableHeaderModel.getColumnSpan(cell); span++)
            width += table.getTableHeader().getHeaderRect(column++).width;

         final int height = getHeight();
         component.setSize(new Dimension(width, height));
         final Graphics cellGraphics = g.create(x, 0, width, height);
         component.paint(cellGraphics);
         cellGraphics.dispose();
         x += width;
      }
   }

   private JLabel getTableCellRendererComponent(final JTable table, final String label,
            final boolean selected, final boolean hasFocus, final int row, final int column)
   {
      final TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
      // The default header renderer must return a JLabel. It is centered and bolded for every
      // layer cell.
      final JLabel renderer = (JLabel) headerRenderer.getTableCellRendererComponent(
               table, label, selected, hasFocus, row, column);
      renderer.setHorizontalAlignment(SwingConstants.CENTER);
      renderer.setFont(renderer.getFont().deriveFont(Font.BOLD));
      return renderer;
   }

   /** {@inheritDoc} */

   @Override
   public Dimension getPreferredSize()
   {
      final Component component = getTableCellRendererComponent(table, TEXT_SAMPLE, false, false, 0, 0);
      // Height is one line of header text scaled by the model's ratio and truncated, so 20 px
      // times 1.5 gives 30. Width stays whatever the layout assigned.
      final int height = (int) (component.getPreferredSize().height * tableHeaderModel.getHeightRatio());
      final int width = getWidth();
      return new Dimension(width, height);
   }

   /** {@inheritDoc} */

   @Override
   public Point getMousePosition()
   {
      return mousePosition;
   }

   /** {@inheritDoc} */

   @Override
   public String getToolTipText(final MouseEvent event)
   {
      final int x = event.getX();
      if (x == -1)
         return null;
      /*
       * Column under the pointer, -1 if there is none
       */
      final int column = table.getTableHeader().getColumnModel().getColumnIndexAtX(x);

      if (column == -1)
         return null;

      // This finds the first cell whose running span total passes the column. With spans 2 and 3
      // and column 3, the totals are 2 then 5, so the result is cell 1.
      int cell = 0;
      int columnCount = 0;
      for (; cell < tableHeaderModel.getCellCount(); cell++)
      {
         columnCount += tableHeaderModel.getColumnSpan(cell);
         if (columnCount > column)
            break;
      }

      return tableHeaderModel.getCellLabel(cell);
   }

   /**
    * Checks if the point 'x' is in a resize zone.
    * 
    * @param x
    *           the x coordonate of a point
    * @return the column index which can be resized or -1 if neither of them are selected,
    */
   public int isOverResizeZone(final int x)
   {
      /*
       * If the x is in the range of 3 pixels to a "border" then we say the mouse is OK
       */
      int columnId = -1;
      int columnX = 0;
      // Only the right edge of each cell is a resize zone, not the borders between columns inside
      // it. A hit returns the cell's last column.
      for (int cell = 0; cell < tableHeaderModel.getCellCount(); cell++)
      {
         int span = tableHeaderModel.getColumnSpan(cell);
         while (span > 0)
         {
            columnId++;
            span--;
            // A span reaching past the table's columns ends the search with no zone.
            if (columnId >= table.getColumnCount())
               return -1;
            columnX += table.getColumnModel().getColumn(columnId).getWidth();
         }
         // The zone runs from edge-3 inclusive to edge+3 exclusive. Spans 2 and 1 over 60, 40 and
         // 80 px columns put the first edge at 100, so x 97 to 102 resizes column 1.
         if ((x >= (columnX - RESIZE_ZONE_WIDTH)) && (x < (columnX + RESIZE_ZONE_WIDTH)))
            return columnId;
         // Edges only grow to the right, so once x is left of this zone no later cell can match.
         if (x < (columnX - RESIZE_ZONE_WIDTH))
            return -1;
      }
      return -1;
   }

   class TableHeaderLayerMouseListener implements MouseListener, MouseMotionListener
   {
      private boolean resizing = false;
      private int initialWidth = 0;
      private int resizingColumn = -1;
      private int mousePressedX = 0;

      /** {@inheritDoc} */

      @Override
      public void mouseClicked(final MouseEvent e)
      {
         /*
          * Double click -> resize the column, triple click -> resize all columns
          */
         final int column = isOverResizeZone(e.getX());
         if (column == -1)
            return;

         // A triple click also delivers a double click first, so one column is fitted before all
         // of them are.
         if (e.getClickCount() == 3)
         {
            table.autoResizeColumns();
         }
         else if (e.getClickCount() == 2)
            table.autoResizeColumn(column);
      }

      /** {@inheritDoc} */

      @Override
      public void mousePressed(final MouseEvent e)
      {
         /*
          * If this is a click on a resizable border, then we start the resize
          */
         selectCursor(e.getPoint());
         final int column = isOverResizeZone(e.getX());
         if (column != -1)
         {
            /*
             * Let's start resizing
             */
            mousePressedX = e.getX();
            resizingColumn = column;
            initialWidth = table.getColumnModel().getColumn(resizingColumn).getWidth();
            resizing = true;
            selectCursor(e.getPoint());
         }
      }

      /** {@inheritDoc} */

      @Override
      public void mouseReleased(final MouseEvent e)
      {
         /*
          * Stop resizing
          */
         mousePressedX = 0;
         initialWidth = 0;
         resizingColumn = -1;
         // Clearing this ends drag handling until a new press lands on a zone.
         resizing = false;
         selectCursor(e.getPoint());
      }

      /** {@inheritDoc} */

      @Override
      public void mouseEntered(final MouseEvent e)
      {
      }

      /** {@inheritDoc} */

      @Override
      public void mouseExited(final MouseEvent e)
      {
      }

      /** {@inheritDoc} */

      @Override
      public void mouseDragged(final MouseEvent e)
      {
         /*
          * Do the resizement move
          */
         if (resizing)
         {
            final int delta = e.getX() - mousePressedX;
            // Width follows the total drag from the press point rather than adding up steps. A 80
            // px column dragged 15 px left becomes 65 px, raised to the column minimum when below
            // it.
            int newWidth = initialWidth + delta;
            if (resizingColumn > table.getColumnCount())
               return;
            final TableColumn column = table.getColumnModel().getColumn(resizingColumn);
            final int minimumWidth = column.getMinWidth();
            if (newWidth < minimumWidth)
               newWidth = minimumWidth;
            column.setPreferredWidth(newWidth);
            column.setWidth(newWidth);
            selectCursor(e.getPoint());
         }
      }

      /** {@inheritDoc} */

      @Override
      public void mouseMoved(final MouseEvent e)
      {
         selectCursor(e.getPoint());
      }

      /**
       * While resizing, the resize cursor stays even when the pointer leaves the zone.
       */
      private void selectCursor(final Point point)
      {
         if (point == null)
            return;
         /*
          * Is the point coordonate in the resize zone ?
          */
         if (resizing || (isOverResizeZone(point.x) != -1))
            setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
         else
            setCursor(Cursor.getDefaultCursor());
      }
   }
}
