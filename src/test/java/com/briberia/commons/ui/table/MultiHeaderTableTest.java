/*
 * Shows a MultiHeaderTable inside a JScrollPane in a JFrame and drives it with a Robot, settling
 * the X server and the Swing event queue after each step. The table is built over a four-row,
 * three-column string model that also supplies a header layer of two cells and the row labels,
 * plus a top layer of one cell. The tests check the layer tooltips and resize zones, the column
 * widths after the first paint, the row header repainting after an update, selection from the
 * header, the row header and the corner, and incremental copy by dragging from the copy zone in a
 * cell or in the row header. Every test gets a new frame in show and disposes of it in dispose.
 */
package com.briberia.commons.ui.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives a shown table with real mouse and key events, in the X display the tests run in.
 */
public class MultiHeaderTableTest {

	/**
	 * A single object is the table data, the header layer and the row header source, and the tests
	 * change its arrays directly to set up or check a case.
	 */
	static class Model extends AbstractTableModel implements DoubleHeaderTableModel {
		private static final long serialVersionUID = 1L;
		/**
		 * The first column holds values such as "A09" so that incremental copy can be seen at
		 * work: it gives "A10" and "A11" and keeps the two-digit width.
		 */
		final String[][] data = { { "A09", "x", "1" }, { "B01", "y", "2" }, { "C", "z", "3" }, { "D5", "w", "4" } };
		final String[] rowLabels = { "row one", "row two", "row three", "row four" };
		/**
		 * The listeners are kept so that a test can fire rowHeaderModified itself.
		 */
		final List<RowHeaderUpdateListener> listeners = new ArrayList<RowHeaderUpdateListener>();

		public int getRowCount() { return data.length; }
		public int getColumnCount() { return 3; }
		public String getColumnName(int column) { return "Col" + column; }
		public Object getValueAt(int row, int column) { return data[row][column]; }
		public void setValueAt(Object value, int row, int column) { data[row][column] = (String) value; }
		public int getCellCount() { return 2; }
		/**
		 * Cell 0 spans columns 0 and 1 and cell 1 spans column 2, so the spans add up to the
		 * model's three columns.
		 */
		public int getColumnSpan(int cell) { return cell == 0 ? 2 : 1; }
		public String getCellLabel(int cell) { return cell == 0 ? "Group AB" : "Group C"; }
		public double getHeightRatio() { return 1.0; }
		public String getRowHeaderLabel(int row) { return rowLabels[row]; }
		public void addRowHeaderUpdateListener(RowHeaderUpdateListener listener) { listeners.add(listener); }
		public void removeRowHeaderUpdateListener(RowHeaderUpdateListener listener) { listeners.remove(listener); }
	}

	/**
	 * A single "All" cell spanning all three columns, with a height ratio of 1.5.
	 */
	private static final TableHeaderModel TOP_LAYER = new TableHeaderModel() {
		public int getCellCount() { return 1; }
		public int getColumnSpan(int cell) { return 3; }
		public String getCellLabel(int cell) { return "All"; }
		public double getHeightRatio() { return 1.5; }
	};

	private final Model model = new Model();
	private MultiHeaderTable table;
	private JFrame frame;
	private Robot robot;

	@Before
	public void show() throws Exception {
		robot = new Robot();
		robot.setAutoDelay(30);
		// With tooltips off, no tooltip popup can appear over the components the robot clicks and
		// captures.
		ToolTipManager.sharedInstance().setEnabled(false);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table = new MultiHeaderTable((TableModel) model, model, model, TOP_LAYER);
				table.setUpperLeftCornerText("Corner");
				table.setIncrementalCopyHandler(new DefaultIncrementalCopyHandler(table));
				frame = new JFrame();
				frame.add(new JScrollPane(table));
				frame.setBounds(0, 0, 500, 250);
				frame.setVisible(true);
			}
		});
		// The delay gives the frame time to be shown and painted before any robot step.
		robot.delay(500);
	}

	@After
	public void dispose() {
		frame.dispose();
	}

	/**
	 * Gives the X server and the event queue the time to deliver what the robot did.
	 */
	private void settle() throws Exception {
		robot.delay(50);
		// The empty task returns only after the events queued before it have been handled, so the
		// robot's input has reached the components.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private Point onScreen(Component component, int x, int y) {
		Point point = new Point(x, y);
		SwingUtilities.convertPointToScreen(point, component);
		return point;
	}

	/**
	 * Leaves button 1 held down, so the caller must release it, either through dragAndRelease or
	 * as click does.
	 */
	private void press(Component component, int x, int y) throws Exception {
		Point point = onScreen(component, x, y);
		robot.mouseMove(point.x, point.y);
		settle();
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		settle();
	}

	/**
	 * Moves down in 4-pixel steps first and then sideways at toY, with the button still held. The
	 * loops only run forward, so a target above or to the left of the start isn't reached.
	 */
	private void dragAndRelease(Component component, int fromX, int fromY, int toX, int toY) throws Exception {
		for (int y = fromY; y <= toY; y += 4) {
			Point point = onScreen(component, fromX, y);
			robot.mouseMove(point.x, point.y);
		}
		for (int x = fromX; x <= toX; x += 4) {
			Point point = onScreen(component, x, toY);
			robot.mouseMove(point.x, point.y);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
	}

	private void click(Component component, int x, int y) throws Exception {
		press(component, x, y);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		settle();
	}

	/**
	 * Grabs the screen pixels under the component's current bounds.
	 */
	private BufferedImage capture(Component component) {
		Point origin = onScreen(component, 0, 0);
		return robot.createScreenCapture(new Rectangle(origin.x, origin.y, component.getWidth(), component.getHeight()));
	}

	/**
	 * Images of different sizes give arrays of different lengths and so never count as the same.
	 */
	private static boolean same(BufferedImage a, BufferedImage b) {
		return Arrays.equals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
				b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
	}

	@Test
	public void layersSpanTheirColumnsAndTheFirstPaintFitsTheColumns() throws Exception {
		TableHeaderLayer layer = table.getExtraTableHeaderLayer(0);
		Rectangle second = table.getTableHeader().getHeaderRect(1);
		Rectangle third = table.getTableHeader().getHeaderRect(2);
		// Just past the left edge of column 1, which lies inside the two-column cell, the tooltip
		// is that cell's label.
		assertEquals("Group AB", layer.getToolTipText(new MouseEvent(layer, MouseEvent.MOUSE_MOVED, 0, 0, second.x + 2, 2, 0, false)));
		assertEquals("Group C", layer.getToolTipText(new MouseEvent(layer, MouseEvent.MOUSE_MOVED, 0, 0, third.x + 2, 2, 0, false)));
		// The right edge of column 1 is where Group AB ends, and the result there is 1; at the
		// right edge of column 0, inside that cell, the result is -1.
		assertEquals(1, layer.isOverResizeZone(second.x + second.width));
		assertEquals(-1, layer.isOverResizeZone(table.getTableHeader().getHeaderRect(0).width));

		// The first paint fits the narrow columns and stretches the last one over the viewport.
		assertTrue(table.getColumnModel().getColumn(0).getWidth() < 75);
		assertEquals(table.getParent().getWidth(), third.x + third.width);
	}

	@Test
	public void rowHeaderShowsTheRowsAndFollowsTheirUpdates() throws Exception {
		TableRowHeader rowHeader = table.getTableRowHeader();
		assertTrue(rowHeader.getWidth() > 0);

		// The row header is captured before the label changes, so the repaint shows up as
		// different pixels.
		BufferedImage before = capture(rowHeader);
		model.rowLabels[1] = "second";
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// The listeners are called on the event dispatch thread, as a model change would
				// be.
				for (RowHeaderUpdateListener listener : model.listeners) {
					listener.rowHeaderModified(1);
				}
			}
		});
		settle();
		assertFalse(same(before, capture(rowHeader)));
	}

	@Test
	public void headerClickSelectsTheWholeColumn() throws Exception {
		Rectangle second = table.getTableHeader().getHeaderRect(1);
		click(table.getTableHeader(), second.x + 5, second.height / 2);
		// A click in column 1's header selects all four rows together with column 1.
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, table.getSelectedRows());
		assertEquals(1, table.getSelectedColumn());
	}

	@Test
	public void rowHeaderSelectsRowsAndTheCornerSelectsThemAll() throws Exception {
		TableRowHeader rowHeader = table.getTableRowHeader();
		int rowHeight = table.getRowHeight();
		// The drag goes from the middle of row 1 to the middle of row 2 and selects exactly those
		// two rows.
		press(rowHeader, 5, rowHeight + rowHeight / 2);
		dragAndRelease(rowHeader, 5, rowHeight + rowHeight / 2, 5, 2 * rowHeight + rowHeight / 2);
		assertArrayEquals(new int[] { 1, 2 }, table.getSelectedRows());
		// After a selection from the row header, column selection is turned off.
		assertFalse(table.getColumnSelectionAllowed());

		click(table.getUpperLeftCorner(), 5, 5);
		assertArrayEquals(new int[] { 0, 1, 2, 3 }, table.getSelectedRows());
	}

	private void dragFromTheCopyZone(boolean escape) throws Exception {
		// Clicking near the top left of cell (0,0) selects that cell, so that
		// getIncrementalCopyZone refers to it.
		click(table, 10, 5);
		Rectangle zone = table.getIncrementalCopyZone();
		press(table, zone.x + 2, zone.y + 2);
		if (escape) {
			// Escape is pressed while the button is still held, before the drag starts.
			robot.keyPress(KeyEvent.VK_ESCAPE);
			robot.keyRelease(KeyEvent.VK_ESCAPE);
		}
		// Down one row first, then sideways into the next column.
		Rectangle target = table.getCellRect(2, 1, false);
		dragAndRelease(table, zone.x + 2, zone.y + 2, target.x + 10, target.y + 5);
	}

	@Test
	public void draggingFromTheCopyZoneIncrementsTheRowsBelowInTheSourceColumnOnly() throws Exception {
		dragFromTheCopyZone(false);
		// Rows 1 and 2, the rows dragged over, get "A10" and "A11"; row 3 stays "D5".
		assertEquals(Arrays.asList("A09", "A10", "A11", "D5"),
				Arrays.asList(model.data[0][0], model.data[1][0], model.data[2][0], model.data[3][0]));
		// Column 1 is unchanged, even though the drag ended inside it.
		assertEquals(Arrays.asList("y", "z"), Arrays.asList(model.data[1][1], model.data[2][1]));
		assertEquals(0, table.getSelectedColumn());
	}

	@Test
	public void escapeCancelsTheIncrementalCopy() throws Exception {
		dragFromTheCopyZone(true);
		assertEquals(Arrays.asList("A09", "B01", "C"), Arrays.asList(model.data[0][0], model.data[1][0], model.data[2][0]));
	}

	@Test
	public void draggingFromTheRowHeaderCopyZoneCopiesTheWholeRowBelow() throws Exception {
		model.data[1] = new String[] { "A09", "007", "9" };
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				table.setIncrementalCopyHandler(new DefaultIncrementalCopyHandler(table) {
					public boolean doesColumnSupportOverallIncrementalCopy(int column) {
						return column != 2;
					}
				});
			}
		});
		TableRowHeader rowHeader = table.getTableRowHeader();
		Rectangle source = table.getCellRect(1, 0, true);
		click(rowHeader, 5, source.y + source.height / 2);
		// The zone is 3 pixels inside the bottom right corner of the selected row's header cell,
		// where the crosshair cursor shows that copy dragging can start.
		int zoneX = rowHeader.getWidth() - 3;
		int zoneY = source.y + source.height - 3;
		press(rowHeader, zoneX, zoneY);
		assertEquals(Cursor.CROSSHAIR_CURSOR, rowHeader.getCursor().getType());
		dragAndRelease(rowHeader, zoneX, zoneY, zoneX, table.getCellRect(3, 0, false).y + 5);

		// Rows 2 and 3 continue from row 1 in column 0; column 1 counts up from "007" and keeps
		// its three digits.
		assertEquals(Arrays.asList("A09", "A10", "A11"), Arrays.asList(model.data[1][0], model.data[2][0], model.data[3][0]));
		assertEquals(Arrays.asList("007", "008", "009"), Arrays.asList(model.data[1][1], model.data[2][1], model.data[3][1]));
		// Column 2 is excluded by the overriding handler, so rows 2 and 3 keep "3" and "4".
		assertEquals(Arrays.asList("3", "4"), Arrays.asList(model.data[2][2], model.data[3][2]));
		// Only rows below the source are written, so row 0 is left as it was.
		assertEquals("A09", model.data[0][0]);
	}
}
