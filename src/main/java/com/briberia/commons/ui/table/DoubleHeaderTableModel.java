package com.briberia.commons.ui.table;

import javax.swing.table.TableModel;

/**
 * <code>TableModel</code> with a header and a side header.
 *
 * @see TableHeaderModel
 * @see TableRowHeaderModel
 */
public interface DoubleHeaderTableModel extends TableModel, TableHeaderModel,    TableRowHeaderModel {
}
