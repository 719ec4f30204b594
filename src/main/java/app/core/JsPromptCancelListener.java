/*
 * Cancels a WebView JavaScript prompt when its dialog is cancelled, so the page receives a
 * cancelled result for the prompt.
 */
package app.core;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;

public final class JsPromptCancelListener implements DialogInterface.OnCancelListener {
    public final JsPromptResult promptResult;

    public JsPromptCancelListener(JsPromptResult jsPromptResult) {
        this.promptResult = jsPromptResult;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.promptResult.cancel();
    }
}
