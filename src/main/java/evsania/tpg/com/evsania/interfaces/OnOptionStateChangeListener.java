/*
 * Receives an OptionItem from its toggle method after each toggle.
 */
package evsania.tpg.com.evsania.interfaces;

import evsania.tpg.com.evsania.data.OptionItem;

public interface OnOptionStateChangeListener {
    public void onOptionStateChange(OptionItem item);
}
