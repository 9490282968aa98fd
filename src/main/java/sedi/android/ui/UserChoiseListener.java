/*
 * Empty callbacks for dialog buttons, which subclasses override as needed.
 */
package sedi.android.ui;

public class UserChoiseListener {
    public void onCancelClick() {
    }

    public void onNeutralClick() {
    }

    public void OnCancelButtonClick() {
    }

    public void OnOkClick() {
    }
}
