/*
 * Declares a single-method callback that passes one int action code.
 */
package com.download.activity.interfacedata;

public interface DataChange {
    void Onchange_Data(int action);
}
