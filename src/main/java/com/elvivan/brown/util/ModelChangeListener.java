/*
 * Callback interface notified with the Model whose state has changed.
 */
package com.elvivan.brown.util;

import com.elvivan.brown.common.Model;

public interface ModelChangeListener {

    public void onModelChanged(Model model);
}
