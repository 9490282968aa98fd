package sedi.android.utils;

/**
 * Run by DialogManager when the positive button is tapped, before the dialog closes.
 */
public interface IAction {
    void action();
}
