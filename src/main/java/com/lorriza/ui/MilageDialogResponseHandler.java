/*
 * Callback through which a caller receives a supplied mileage as an int.
 */
package com.lorriza.ui;

public interface MilageDialogResponseHandler {

    public void milageSupplied(int nMilage);

}
