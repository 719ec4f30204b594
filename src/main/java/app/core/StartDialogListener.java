package app.core;

/**
 * Called when the user confirms the getting-started dialog.
 */
public interface StartDialogListener {
    void onConfirmed();
}
