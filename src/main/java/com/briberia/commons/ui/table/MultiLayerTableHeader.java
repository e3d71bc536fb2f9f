package com.briberia.commons.ui.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * A MultiLayerTableHeader to be used in the MultiHeaderTable implementation
 * 
 * 
 */
public class MultiLayerTableHeader extends JPanel
{

   private static final long serialVersionUID = 1L;

   private final JTableHeader primaryTableHeader;

   private final MultiHeaderTable table;

   /**
    * Constructs a new MultiLayerTableHeader .
    * 
    * @param primaryTableHeader
    *           the level 0 header. The one the user will primarly interact with.
    * @param tableHeaderLayer
    *           others layer of headers
    */
   public MultiLayerTableHeader(final JTableHeader primaryTableHeader, final TableHeaderLayer... tableHeaderLayer)
   {
      this.primaryTableHeader = primaryTableHeader;
      // The primary header must belong to a MultiHeaderTable. Any other table fails this cast.
      this.table = (MultiHeaderTable) primaryTableHeader.getTable();

      // There is one grid row per extra layer plus one for the primary header, and GridLayout
      // gives every row the same height. Two layers give three rows.
      final int rowCount = tableHeaderLayer.length + 1;
      setLayout(new GridLayout(rowCount, 0));

      // Layers are added in reverse, so the first layer passed sits directly above the primary
      // header and the last one sits on top.
      for (int layerId = tableHeaderLayer.length - 1; layerId >= 0; layerId--)
      {
         add(tableHeaderLayer[layerId]);
         addFocusRequester(tableHeaderLayer[layerId]);
      }
      add(primaryTableHeader);
      addFocusRequester(primaryTableHeader);
      // Only the primary header selects columns on click.
      addMouseListener(primaryTableHeader);
   }

   private void addFocusRequester(final Component component)
   {
      // A component that is not focusable cannot take focus, so the request on mouse press would
      // do nothing.
      component.setFocusable(true);
      final MouseListener listener = new FocusRequesterListener(component);
      component.addMouseListener(listener);
   }

   private void addMouseListener(final Component component)
   {
      final MouseListener columnSelectionListener = new ColumnSelectionListener(table);
      component.addMouseListener(columnSelectionListener);
   }

   /** {@inheritDoc} */

   @Override
   public void paintComponent(final Graphics g)
   {
      super.paintComponent(g);

      final int headerWidth = primaryTableHeader.getPreferredSize().width;

      /*
       * For each visible line, let's update his size. The width is the same everywhere. The height is the one we want
       * for the line.
       */
      for (final Component component : getComponents())
         component.setSize(headerWidth, component.getHeight());

      /*
       * The space right of the columns is filled with an empty header cell.
       */
      final TableCellRenderer headerRenderer = table.getTableHeader().getDefaultRenderer();
      // The default header renderer must return a JLabel here.
      final JLabel renderer = (JLabel) headerRenderer.getTableCellRendererComponent(table, null, false, false, 0, 0);

      /*
       * Place the empty cell after the last column, over the whole height
       */
      renderer.setLocation(headerWidth, 0);
      // This is the width of the strip right of the last column. A 500 px panel over a 420 px
      // header leaves 80 px.
      final int rendererWidth = getWidth() - headerWidth;
      renderer.setSize(rendererWidth, getHeight());
      // The translated graphics lets the renderer paint at its own origin. It is disposed right
      // after.
      final Graphics rendererGraphics = g.create(headerWidth, 0, rendererWidth, getHeight());
      renderer.paint(rendererGraphics);
      rendererGraphics.dispose();

   }

   private static class ColumnSelectionListener extends MouseAdapter
   {
      private MultiHeaderTable multiHeaderTable;

      public ColumnSelectionListener(final MultiHeaderTable multiHeaderTable)
      {
         this.multiHeaderTable = multiHeaderTable;
      }

      /** {@inheritDoc} */

      @Override
      public void mouseClicked(final MouseEvent e)
      {
         // The header and the table share the column model, so the click maps to the column under
         // it. That whole column is then selected across the rows.
         final int column = multiHeaderTable.columnAtPoint(e.getPoint());
         multiHeaderTable.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
         multiHeaderTable.setCellSelectionMode();
         multiHeaderTable.getSelectionModel().setSelectionInterval(0, multiHeaderTable.getRowCount() - 1);
      }
   }

   private static class FocusRequesterListener extends MouseAdapter
   {
      private Component focusComponent;

      public FocusRequesterListener(final Component component)
      {
         focusComponent = component;
      }

      /** {@inheritDoc} */

      @Override
      public void mousePressed(final MouseEvent e)
      {
         focusComponent.requestFocus();
      }
   }

}
