/*
 * Picks a combo box entry by matching the typed text, case-insensitively, anywhere inside each
 * entry's string form. The typed text is kept in one field that all three methods share, so
 * selectionForKey must build it before findMatch or findNextMatch can search. findMatch wraps
 * around the list from a start index. findNextMatch steps strictly forward or backward from the
 * current selection and does not wrap.
 */
package ru.seltevo.common.client;

import java.awt.event.KeyEvent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;

class ComboTypeAheadSelector implements JComboBox.KeySelectionManager {

  /**
   * Lower-cased text typed so far; null before any typing, after ESC, and after a backspace
   * removes its only character.
   */
  private String typedPrefix = null;

  /**
   * Selects the item containing the characters typed so far. ESC resets the typed
   * text, backspace removes its last character.
   */
  @Override
  public int selectionForKey(char aKey, ComboBoxModel model) {
    // The current selection is located by identity, not by equals; the index stays 0 when nothing
    // is selected or the item is not in the model.
    int selectedIndex = 0;
    Object selectedItem = model.getSelectedItem();
    if (selectedItem != null) {
      for (int i = 0, k = model.getSize(); i < k; i++) {
        if (selectedItem == model.getElementAt(i)) {
          selectedIndex = i;
          break;
        }
      }
    }
    if (aKey == KeyEvent.VK_ESCAPE) {
      typedPrefix = null;
      return -1;
    }
    if (!Character.isDefined(aKey)) {
      return -1;
    }
    int index;
    // Backspace shortens the text and searches again; removing the last character clears the text
    // and returns -1, so the selection is left alone.
    if (aKey == KeyEvent.VK_BACK_SPACE) {
      if (typedPrefix != null && typedPrefix.length() > 1) {
        typedPrefix = typedPrefix.substring(0, typedPrefix.length() - 1);
        return findMatch(model, selectedIndex);
      }
      if (typedPrefix != null && typedPrefix.length() == 1) {
        typedPrefix = null;
        index = -1;
        return index;
      }
      return -1;
    } else {
      if (typedPrefix == null) {
        typedPrefix = "" + aKey;
        typedPrefix = typedPrefix.toLowerCase();
      } else {
        typedPrefix = typedPrefix + aKey;
        typedPrefix = typedPrefix.toLowerCase();
      }
    }
    // Example: entries Apple, Pineapple and Banana, with Apple selected. Typing p returns 0
    // because apple contains p; typing i next gives pi, which apple lacks, so the search moves on
    // to 1.
    return findMatch(model, selectedIndex);
  }

  public final int findMatch(ComboBoxModel model, int startIndex) {
    for (int i = startIndex, k = model.getSize(); i < k; i++) {
      Object item = model.getElementAt(i);
      if (item != null && item.toString() != null) {
        String itemString = item.toString().toLowerCase();
        if (itemString.length() > 0 && itemString.indexOf(typedPrefix) >= 0) {
          return i;
        }
      }
    }
    // The search wraps to the top and scans up to and including startIndex, so every entry is
    // tried once before -1 is returned.
    for (int i = 0; i <= startIndex; i++) {
      Object item = model.getElementAt(i);
      if (item != null && item.toString() != null) {
        String itemString = item.toString().toLowerCase();
        if (itemString.length() > 0 && itemString.indexOf(typedPrefix) >= 0) {
          return i;
        }
      }
    }
    return -1;
  }

  public final int findNextMatch(ComboBoxModel model, boolean forward) {
    // With no selection, startIndex stays -1: a forward search starts at 0, and a backward search
    // starts at -2 and finds nothing.
    int startIndex = -1, selectIt = 0;
    Object selectedItem = model.getSelectedItem();
    if (selectedItem != null) {
      for (int i = 0, k = model.getSize(); i < k; i++) {
        if (selectedItem == model.getElementAt(i)) {
          startIndex = i;
          break;
        }
      }
    }
    if (forward) {
      selectIt = startIndex + 1;
      int k = model.getSize();
      for (int i = selectIt; i < k; i++) {
        Object item = model.getElementAt(i);
        if (item != null && item.toString() != null) {
          String itemString = item.toString().toLowerCase();
          if (itemString.length() > 0 && itemString.indexOf(typedPrefix) >= 0) {
            return i;
          }
        }
      }
    } else {
      selectIt = startIndex - 1;
      for (int i = selectIt; i >= 0; i--) {
        Object item = model.getElementAt(i);
        if (item != null && item.toString() != null) {
          String itemString = item.toString().toLowerCase();
          if (itemString.length() > 0 && itemString.indexOf(typedPrefix) >= 0) {
            return i;
          }
        }
      }
    }
    return -1;
  }

  public String getTypedPrefix() {
    return typedPrefix;
  }

}
