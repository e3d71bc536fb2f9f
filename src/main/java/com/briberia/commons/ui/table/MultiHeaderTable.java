/*
 * A Swing JTable that stacks extra header layers above the normal column header and an optional
 * row header beside it, installing both into the enclosing scroll pane when it is placed in one.
 * It keeps cell selection to one column with many row intervals and sizes columns from the
 * preferred widths their header and cell renderers report. A small black square at the
 * bottom-right of the focused cell works as a drag handle: pressing there records
 * incrementalCopySourceRow and incrementalCopySourceColumn, and releasing calls the
 * IncrementalCopyHandler for every other selected row. While that drag lasts, paintComponent
 * outlines the source cells green and the target cells red. The source state is cleared on release
 * or Escape, and incrementalCopyHandlingTimestamp is nonzero only while the handler calls run.
 */
package com.briberia.commons.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class MultiHeaderTable extends JTable {
	private static final long serialVersionUID = 1L;

	/**
	 * Same value JTable's rowAtPoint returns for a miss; the code also compares column indexes
	 * against it.
	 */
	public static final int NO_ROW = -1;

	private static final int TEXT_MARGIN = 10;

	private static final int MAXIMUM_DEFAULT_COLUMN_WIDTH = 150;

	/**
	 * Side length in pixels of the square copy handle drawn in the focused cell.
	 */
	public static final int INCREMENTAL_COPY_ZONE_SIZE = 5;

	private TableHeaderLayer[] extraHeaderLayer;

	private TableRowHeader rowHeader;

	private MultiLayerTableHeader multiLayerTableHeader;

	/**
	 * Last point seen by the primary header's motion listener; null until the mouse first moves
	 * over that header.
	 */
	private Point primaryHeaderMousePosition = null;

	/**
	 * NO_ROW means no copy drag is in progress; set on a press inside the handle and reset on
	 * release.
	 */
	private int incrementalCopySourceRow = NO_ROW;

	/**
	 * -1 makes isOverallIncrementalCopy true, so the copy then covers every column instead of one.
	 */
	private int incrementalCopySourceColumn = -1;

	private IncrementalCopyHandler incrementalCopyHandler;

	private final TableCorner upperLeftCorner = new TableCorner();
	
	/**
	 * Lets the first paint with a nonzero width run the default auto-resize once, since earlier
	 * resize calls return without effect.
	 */
	private boolean firstDisplayableRepaint = true;
	
	/**
	 * Nonzero only between beginIncrementalCopy and endIncrementalCopy; isHandlingIncrementalCopy
	 * reads it.
	 */
	private long incrementalCopyHandlingTimestamp;

	/**
	 * The single model passes as the data model, the row header model and the one extra header
	 * layer, so DoubleHeaderTableModel must implement all three roles.
	 */
	public MultiHeaderTable(DoubleHeaderTableModel model) {
		super(model);
		init(model, model);
	}

	/**
	 * No table model is passed, so the implicit JTable constructor supplies its own default model.
	 */
	public MultiHeaderTable(TableRowHeaderModel rowHeaderModel, TableHeaderModel... extraHeaderLayerModel) {
		init(rowHeaderModel, extraHeaderLayerModel);
	}

	public MultiHeaderTable(TableModel tableModel, TableRowHeaderModel rowHeaderModel, TableHeaderModel... extraHeaderLayerModel) {
		super(tableModel);
		init(rowHeaderModel, extraHeaderLayerModel);
	}

	/**
	 * The column selection model is wrapped before setCellSelectionMode, so the selection mode
	 * lands on the wrapper that later casts expect. Layers keep the order given, and that order is
	 * the index getExtraTableHeaderLayer uses.
	 */
	private void init(TableRowHeaderModel rowHeaderModel, TableHeaderModel... extraHeaderLayerModel) {
		getColumnModel().setSelectionModel(new ColumnSelectionModel(getColumnModel().getSelectionModel()));
		setCellSelectionMode();

		extraHeaderLayer = new TableHeaderLayer[extraHeaderLayerModel.length];
		for (int i = 0; i < extraHeaderLayerModel.length; i++) {
			extraHeaderLayer[i] = new TableHeaderLayer(this, extraHeaderLayerModel[i]);
		}

		if (rowHeaderModel != null)
			rowHeader = new TableRowHeader(this, rowHeaderModel);
		addMouseListener(createMouseListener());
		getColumnModel().addColumnModelListener(createTableColumnModelListener());
		// With reordering off, view column order equals model order, which autoResizeColumn relies
		// on when it passes a view index to getModel().getColumnName.
		getTableHeader().setReorderingAllowed(false);

		// Widths set by autoResizeColumn are kept as set, and a horizontal scroll bar appears
		// instead of columns shrinking.
		setAutoResizeMode(AUTO_RESIZE_OFF);
		
		if (rowHeader != null)
			rowHeader.installMouseListeners(upperLeftCorner);
		
		// The wrapper highlights the header of the selected column; it casts the wrapped
		// renderer's component to DefaultTableCellRenderer.
		getTableHeader().setDefaultRenderer(new TableHeaderCellRenderer(getTableHeader().getDefaultRenderer()));
		
		getTableHeader().addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				primaryHeaderMousePosition = e.getPoint();
			}
			
			public void mouseMoved(MouseEvent e) {
				primaryHeaderMousePosition = e.getPoint();
			}
		});
		
		getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				Cursor cursor = getTableHeader().getCursor();
				
				// The header shows a resize cursor only while the pointer is near a column border,
				// so other clicks are ignored.
				if(cursor.getType() == Cursor.E_RESIZE_CURSOR) {
					// A triple click resizes all columns, a double click the column whose border was clicked
					if(e.getClickCount() == 3)
						autoResizeColumns();
					else if(e.getClickCount() == 2) {
						int column = columnAtPoint(e.getPoint());
						Rectangle rec = getCellRect(0, column, true);
						// Example: a column at x=100 with width 80 has its center at 140; a click
						// at x=102 falls left of it, so the preceding column, whose right border
						// is at 100, gets resized.
						int recXCenter = (rec.x + (rec.width / 2));
						// A click on the left half of a column hits the border of the preceding column
						if(e.getPoint().x < recXCenter && column > 0)
							column--;
							
						autoResizeColumn(column);
					}
				}
			}
			
		});
		
		addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				selectCursor(e);
			}
			
			@Override
			public void mouseDragged(MouseEvent e) {
				// During a copy drag, column selection is frozen so that dragging changes only the
				// selected rows.
				if(getIncrementalCopySourceRow() != NO_ROW) {
					ColumnSelectionModel columnSelectionModel = (ColumnSelectionModel)getColumnModel().getSelectionModel();
					columnSelectionModel.setAllowChanges(false);
				}
			}
		});
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				selectCursor(e);
				
				// Collapses the row selection to the lead row and records the focused cell as the
				// copy source.
				if(getCursor().getType() == Cursor.CROSSHAIR_CURSOR) {
					int row = getSelectedRow();
					getSelectionModel().setSelectionInterval(row, row);
					
					incrementalCopySourceRow = getFocusedRow();
					incrementalCopySourceColumn = getFocusedColumn();
				}
			}
			
			@Override
			public void mouseReleased(MouseEvent e) {
				if(getCursor().getType() == Cursor.CROSSHAIR_CURSOR && incrementalCopySourceRow != NO_ROW) {
					List<Integer> columns = getIncrementalCopyColumnList();
					
					// The timestamp is set before any handler call and cleared in finally, so
					// isHandlingIncrementalCopy is true only during these calls, even if a handler
					// throws.
					beginIncrementalCopy();
					try {
						for(int targetRow : getSelectedRows()) {
							if(targetRow != incrementalCopySourceRow)
								for(int targetColumn : columns) {
									// Looked up for each cell; with no handler set, the loop does
									// nothing.
									IncrementalCopyHandler handler = getIncrementalCopyHandler();
									if(handler != null) {
										handler.handleVerticalIncrementalCopy(incrementalCopySourceRow, targetColumn, targetRow);
									}
								}
						}
					} finally {
						endIncrementalCopy();
					}
				}
				
				selectCursor(e);
				// Clearing the source needs a repaint to remove the green and red outlines.
				if(incrementalCopySourceRow != NO_ROW) {
					repaint();
					incrementalCopySourceRow = NO_ROW;
					incrementalCopySourceColumn = -1;
					
				}
				
				ColumnSelectionModel columnSelectionModel = (ColumnSelectionModel)getColumnModel().getSelectionModel();
				// Runs on every release, undoing the freeze applied in mouseDragged.
				columnSelectionModel.setAllowChanges(true);
			}
		});
		
		addKeyListener(new KeyAdapter() {
			
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					// Goes through the setter so the outlines are repainted away; the source
					// column is left unchanged.
					MultiHeaderTable.this.setIncrementalCopySourceRow(NO_ROW);
				}
			}
			
		});
		
		addFocusListener(new FocusListener() {
			
			public void focusLost(FocusEvent e) {
			}
			
			public void focusGained(FocusEvent e) {
				// Regaining focus restores cell selection, undoing any earlier
				// setRowSelectionMode.
				setCellSelectionMode();
			}
		});
	}

	/**
	 * When no column is selected, it selects the column under the mouse, or column 0 if the mouse
	 * is outside the table.
	 */
	public void setCellSelectionMode() {
		getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		setCellSelectionEnabled(true);
		
		if(getColumnModel().getSelectionModel().isSelectionEmpty()) {
			int focusedColumn = getMousePosition() == null ? 0 : columnAtPoint(getMousePosition());
			getColumnModel().getSelectionModel().setSelectionInterval(focusedColumn, focusedColumn);
		}
	}

	/**
	 * Clearing the column selection makes getSelectedColumn return -1, so getIncrementalCopyZone
	 * returns null and no handle is shown.
	 */
	public void setRowSelectionMode() {
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(true);
		getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		getColumnModel().getSelectionModel().clearSelection();
	}

	private void selectCursor(MouseEvent event) {
		if(isOverIncrementalCopyZone(event.getPoint()))
			setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
		else
			setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Width is the largest of the column's min width, the header's preferred width plus margin and
	 * each cell's preferred width plus margin, capped at maxColumnSize. Example: min 15 and column
	 * margin 1 give a margin of 11; a header of 40 gives 51 and a widest cell of 70 gives 81,
	 * which stays under a cap of 150. Nothing changes until the table is displayable and has a
	 * width.
	 */
	public void autoResizeColumn(int column, int maxColumnSize) {
		if(!isDisplayable() || getWidth() == 0)
			return;
		
		int maxWidth = getTableHeader().getColumnModel().getColumn(column).getMinWidth();

		int columnMargin = TEXT_MARGIN + getTableHeader().getColumnModel().getColumnMargin();

		TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
		String columnName = getModel().getColumnName(column);
		Component headerComponent = headerRenderer.getTableCellRendererComponent(this,
				columnName, false, false, 0, column);
		int headerWidth = headerComponent.getPreferredSize().width;
		headerWidth += columnMargin;
		if (headerWidth > maxWidth)
			maxWidth = headerWidth;

		for (int row = 0; row < getRowCount(); row++) {
			TableCellRenderer renderer = getCellRenderer(row, column);
			Object value = getValueAt(row, column);
			Component component = renderer.getTableCellRendererComponent(this, value, false, false, row, column);
			int width = component.getPreferredSize().width;
			width += columnMargin;
			if (width > maxWidth)
				maxWidth = width;
		}

		// The cap is applied before the last-column fill, so the last column may end up wider than
		// the cap.
		if(maxWidth > maxColumnSize)
			maxWidth = maxColumnSize;
		
		// The last column must always be at least enough wide to occupy all the remaining width
		if(column == getColumnCount() - 1) {
			Component parent = getParent();
			if(parent != null) {
				int viewPortWidth = parent.getWidth();
				int otherColumnsWidth = 0;
				for(int otherColumn = 0; otherColumn < getColumnCount() - 1; otherColumn++)
					otherColumnsWidth += getTableHeader().getColumnModel().getColumn(otherColumn).getPreferredWidth();
				// Example: a viewport 600 wide with the other columns summing to 450 leaves 150,
				// which replaces a computed 81.
				int remainingWidth = viewPortWidth - otherColumnsWidth;
				if(remainingWidth > maxWidth)
					maxWidth = remainingWidth;
			}
		}
		getTableHeader().getColumnModel().getColumn(column).setPreferredWidth(maxWidth);
	}
	
	public void autoResizeColumn(int column) {
		autoResizeColumn(column, Integer.MAX_VALUE);
	}
	
	public void defaultAutoResizeColumns() {
		autoResizeColumns(MAXIMUM_DEFAULT_COLUMN_WIDTH);
	}
	
	/**
	 * Columns are resized left to right, so the fill for the last column uses the widths just set
	 * for the others in this loop.
	 */
	public void autoResizeColumns(int maxWidth) {
		if(!isDisplayable() || getWidth() == 0)
			return;
		
		if(rowHeader != null)
			rowHeader.autoResize();
		
		for (int column = 0; column < getColumnCount(); column++)
			autoResizeColumn(column, maxWidth);
	}

	public void autoResizeColumns() {
		autoResizeColumns(Integer.MAX_VALUE);
	}

	/**
	 * Any change to the column model repaints the extra layers so they follow column widths and
	 * selection.
	 */
	private TableColumnModelListener createTableColumnModelListener() {
		return new TableColumnModelListener() {

			public void columnAdded(TableColumnModelEvent e) {
				repaintExtraColumnHeaders();
			}

			public void columnMarginChanged(ChangeEvent e) {
				repaintExtraColumnHeaders();
			}

			public void columnMoved(TableColumnModelEvent e) {
				repaintExtraColumnHeaders();
			}

			public void columnRemoved(TableColumnModelEvent e) {
				repaintExtraColumnHeaders();
			}

			public void columnSelectionChanged(ListSelectionEvent e) {
				repaintExtraColumnHeaders();
			}
		};
	}

	private MouseListener createMouseListener() {
		return new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				ensureCellSelection(e);
			}
			
			// Only a right click acts; it selects the clicked row and column unless they are
			// already selected, so an existing multi-row selection that includes them is kept.
			private void ensureCellSelection(MouseEvent event) {
				if (event.getButton() != MouseEvent.BUTTON3) {
					return;
				}
				int row = rowAtPoint(event.getPoint());
				int column = columnAtPoint(event.getPoint());
				if (!getSelectionModel().isSelectedIndex(row)) {
					setRowSelectionInterval(row, row);
				}
				if (!getColumnModel().getSelectionModel().isSelectedIndex(column)) {
					setColumnSelectionInterval(column, column);
				}
			}

		};
	}

	public void repaintExtraColumnHeaders() {
		if (multiLayerTableHeader != null)
			multiLayerTableHeader.repaint();
	}

	public void repaintRowHeader() {
		if (rowHeader != null) {
			rowHeader.repaint();
		}
	}

	/**
	 * A new header is built every time this runs, replacing the one the field held before.
	 */
	private MultiLayerTableHeader createMultiLayerTableHeader() {
		multiLayerTableHeader = new MultiLayerTableHeader(getTableHeader(), extraHeaderLayer);
		return multiLayerTableHeader;
	}

	@Override
	protected void configureEnclosingScrollPane() {
		super.configureEnclosingScrollPane();
		Container parent = getParent();
		if (parent instanceof JViewport) {
			JViewport viewPort = (JViewport) parent;
			viewPort.setBackground(Color.WHITE);
			Container viewPortParent = viewPort.getParent();
			if (viewPortParent instanceof JScrollPane) {
				JScrollPane scrollPane = (JScrollPane) viewPortParent;
				scrollPane.setColumnHeaderView(createMultiLayerTableHeader());
				if (rowHeader != null)
					scrollPane.setRowHeaderView(rowHeader);
				scrollPane.setCorner(JScrollPane.UPPER_LEFT_CORNER, upperLeftCorner);
				scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, new TableCorner());
				scrollPane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, new TableCorner());
				scrollPane.setCorner(JScrollPane.LOWER_LEFT_CORNER, new TableCorner());
			}
		}
		defaultAutoResizeColumns();
	}

	public int getExtraHeaderLayerCount() {
		return extraHeaderLayer.length;
	}

	public TableHeaderLayer getExtraTableHeaderLayer(int layer) {
		return extraHeaderLayer[layer];
	}

	public TableRowHeader getTableRowHeader() {
		return rowHeader;
	}

	/**
	 * Header cells are rendered with row -1, which this renderer uses to mark the selected
	 * column's header as selected. It also drops the focus look, left-aligns the text and shows
	 * the full text as a tooltip.
	 */
	private static class TableHeaderCellRenderer implements TableCellRenderer {

		TableCellRenderer defaultRenderer;

		public TableHeaderCellRenderer(TableCellRenderer defaultRenderer) {
			this.defaultRenderer = defaultRenderer;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// Column -1, which TableCorner passes, is excluded so a corner never looks selected.
			if(row == NO_ROW && column != -1 && column == table.getSelectedColumn())
				isSelected = true;
			
			DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) defaultRenderer.getTableCellRendererComponent(table, value, isSelected, false, row, column);

			renderer.setHorizontalAlignment(SwingConstants.LEFT);
			renderer.setToolTipText(value == null ? null : value.toString());

			return renderer;
		}
	}

	public Point getPrimaryHeaderMousePosition() {
		return primaryHeaderMousePosition;
	}
	
	/**
	 * Returns the lead index only while it is still selected, otherwise -1, rather than the lowest
	 * selected index.
	 */
	public int getSelectedColumn() {
		int selectedColumn = columnModel.getSelectionModel().getLeadSelectionIndex();
		if(isColumnSelected(selectedColumn))
			return selectedColumn;
		return -1;
	}
	
	public int getSelectedRow() {
		int selectedRow = getSelectionModel().getLeadSelectionIndex();
		if(!isRowSelected(selectedRow))
			return -1;
		return selectedRow;
	}
	
	/**
	 * True only for the lead cell, and only while the table owns focus.
	 */
	public boolean hasFocus(int row, int column) {
		boolean rowIsLead = getSelectedRow() == row;
		boolean colIsLead = getSelectedColumn() == column;
		return rowIsLead && colIsLead && isFocusOwner();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if(firstDisplayableRepaint && isDisplayable() && getWidth() != 0) {
			defaultAutoResizeColumns();
			firstDisplayableRepaint = false;
		}
		
		super.paintComponent(g);
		
		Graphics2D g2d = (Graphics2D) g;
		if(incrementalCopySourceRow != NO_ROW) {
			List<Integer> columns = getIncrementalCopyColumnList();
			for(int column : columns) {
				// In overall mode, columns the handler does not support are skipped in both
				// outline passes.
				if(isOverallIncrementalCopy() && !doesColumnSupportOverallIncrementalCopy(column)) 
					continue;
				
				Rectangle sourceRectangle = getCellRect(incrementalCopySourceRow, column, false);
				// Shrinking by one pixel keeps the drawn outline inside the cell, because draw
				// covers width + 1 pixels.
				sourceRectangle.width--;
				sourceRectangle.height--;
				
				g.setColor(Color.GREEN);
				g2d.draw(sourceRectangle);
			}
		}
		
		if(incrementalCopySourceRow != NO_ROW) {
			List<Integer> columns = getIncrementalCopyColumnList();
			for(int row : getSelectedRows()) {
				if(row != incrementalCopySourceRow)
					for(int column : columns) {
						if(isOverallIncrementalCopy() && !doesColumnSupportOverallIncrementalCopy(column)) 
							continue;
						
						Rectangle targetRectangle = getCellRect(row, column, false);
						targetRectangle.width--;
						targetRectangle.height--;

						g.setColor(Color.RED);
						g2d.draw(targetRectangle);
					}
			}
		}
		
		Rectangle incrementalCopyZone = getIncrementalCopyZone();
		if(incrementalCopyZone != null) {
			g.setColor(Color.BLACK);
			g2d.fill(incrementalCopyZone);
		}
	}
	
	/**
	 * Returns the single source column, or every column index in overall mode.
	 */
	private List<Integer> getIncrementalCopyColumnList() {
		List<Integer> columns = new ArrayList<Integer>();
		if(!isOverallIncrementalCopy())
			columns.add(incrementalCopySourceColumn);
		else
			for(int column = 0; column < getColumnCount(); column++) columns.add(column);
		return columns;
	}

	public boolean isOverallIncrementalCopy() {
		return incrementalCopySourceColumn == -1;
	}
	
	public boolean doesColumnSupportOverallIncrementalCopy(int column) {
		IncrementalCopyHandler handler = getIncrementalCopyHandler();
		if(handler == null)
			return false;
		return handler.doesColumnSupportOverallIncrementalCopy(column);
	}

	/**
	 * The handle exists only when a handler is set, the table owns focus and a lead cell is
	 * selected. Example: a cell at (100,32) sized 80x16 gives a 5x5 square at (175,43).
	 */
	public Rectangle getIncrementalCopyZone() {
		if(incrementalCopyHandler == null)
			return null;
		
		int focusedRow = getFocusedRow();
		int focusedColumn = getFocusedColumn();
		
		if(focusedRow == NO_ROW)
			return null;
		
		if(focusedColumn == NO_ROW)
			return null;
		
		Rectangle focusedRectangle = getCellRect(focusedRow, focusedColumn, false);
		
		final int margin = 0;
		
		int x = focusedRectangle.x + focusedRectangle.width - INCREMENTAL_COPY_ZONE_SIZE - margin;
		int y = focusedRectangle.y + focusedRectangle.height - INCREMENTAL_COPY_ZONE_SIZE - margin;
		
		return new Rectangle(x, y, INCREMENTAL_COPY_ZONE_SIZE, INCREMENTAL_COPY_ZONE_SIZE);
	}

	public int getFocusedRow() {
		if(!isFocusOwner())
			return NO_ROW;
		return getSelectedRow();
	}

	public int getFocusedColumn() {
		if(!isFocusOwner())
			return -1;
		return getSelectedColumn();
	}
	
	/**
	 * Points outside every row or column are rejected before the handle's bounds are tested.
	 */
	public boolean isOverIncrementalCopyZone(Point point) {
		if(point == null)
			return false;
		
		int row = rowAtPoint(point);
		int column = columnAtPoint(point);
		
		if(row == NO_ROW)
			return false;
		
		if(column == NO_ROW)
			return false;
		
		Shape incrementalCopyZone = getIncrementalCopyZone();
		if(incrementalCopyZone == null)
			return false;
		
		return incrementalCopyZone.contains(point);
	}
	
	public IncrementalCopyHandler getIncrementalCopyHandler() {
		return incrementalCopyHandler;
	}
	
	public void setIncrementalCopyHandler(IncrementalCopyHandler incrementalCopyHandler) {
		this.incrementalCopyHandler = incrementalCopyHandler;
	}
	
	/**
	 * Repaints only when moving from an active source to NO_ROW, which is what removes the
	 * outlines.
	 */
	void setIncrementalCopySourceRow(int incrementalCopySourceRow) {
		boolean mustRepaint = this.incrementalCopySourceRow != NO_ROW && incrementalCopySourceRow == NO_ROW;
		this.incrementalCopySourceRow = incrementalCopySourceRow;
		if(mustRepaint)
			repaint();
	}
	
	void resetIncrementalCopyColumn() {
		incrementalCopySourceColumn = -1;
	}
	
	public int getIncrementalCopySourceRow() {
		return incrementalCopySourceRow;
	}
	
	/**
	 * Paints the header's default renderer with this panel's text, centered and bold and sized to
	 * the panel, so corners look like header cells. Registering with ToolTipManager lets the
	 * tooltip set by setText show.
	 */
	public class TableCorner extends JPanel {

		private static final long serialVersionUID = 1L;

		String text = "";

		public TableCorner() {
			ToolTipManager.sharedInstance().registerComponent(this);
		}

		@Override
		public void paintComponent(Graphics g) {
			Component component = getTableHeader().getDefaultRenderer().getTableCellRendererComponent(MultiHeaderTable.this, text, false, false, -1, -1);
			if (component instanceof DefaultTableCellRenderer) {
				DefaultTableCellRenderer renderer = (DefaultTableCellRenderer) component;
				renderer.setHorizontalAlignment(SwingConstants.CENTER);
				renderer.setFont(renderer.getFont().deriveFont(Font.BOLD));
			}
			component.setSize(getWidth(), getHeight());
			component.paint(g);
		}

		public void setText(String text) {
			this.text = text;
			setToolTipText(text);
			repaint();
		}

	}

	public void setUpperLeftCornerText(String text) {
		if (upperLeftCorner != null) {
			upperLeftCorner.setText(text);
		}
	}

	public TableCorner getUpperLeftCorner() {
		return upperLeftCorner;
	}

	public long getIncrementalCopyHandlingTimestamp() {
		return incrementalCopyHandlingTimestamp;
	}
	
	/**
	 * A timestamp of 0 means no incremental copy is being handled.
	 */
	public boolean isHandlingIncrementalCopy() {
		return getIncrementalCopyHandlingTimestamp() != 0;
	}
	
	void beginIncrementalCopy() {
		incrementalCopyHandlingTimestamp = System.currentTimeMillis();
	}
	
	void endIncrementalCopy() {
		incrementalCopyHandlingTimestamp = 0;
	}
	
	/**
	 * Keeps the row header's height equal to the table's, so its rows stay lined up with the table
	 * rows.
	 */
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		if(rowHeader != null) {
			Dimension dimension = rowHeader.getSize();
			dimension.height = getSize().height;
			rowHeader.setSize(dimension);
		}
	}
}
