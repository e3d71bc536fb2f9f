package com.briberia.commons.ui.table;

/**
 * 
 * Model of a MultiLayerTableHeader layer
 */
public interface TableHeaderModel
{
   int getCellCount();

   /**
    * This is the number of consecutive table columns the cell covers, left to right.
    */
   int getColumnSpan(int cell);

   String getCellLabel(int cell);

   double getHeightRatio();
}
