// Stand-in for Paper's io.papermc.paper.dialog.DialogResponseView (not Paper): the input values of an answered dialog.
package io.papermc.paper.dialog;

public interface DialogResponseView {
    String getText(String key);
    Boolean getBoolean(String key);
    Float getFloat(String key);
}
