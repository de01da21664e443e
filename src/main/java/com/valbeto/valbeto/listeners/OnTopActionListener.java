/*
 * Callbacks for a top list, each given a row position, covering four separate actions including
 * edit and delete.
 */
package com.valbeto.valbeto.listeners;

public interface OnTopActionListener {

    void onTopAt(int position);

    void onEditTopAt(int position);

    void onOtherTopAt(int position);

    void deleteTopAt(int position);

}
