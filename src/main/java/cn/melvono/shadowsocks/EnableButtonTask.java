package cn.melvono.shadowsocks;

import android.widget.EditText;

final class EnableButtonTask implements Runnable {

    private final SubscribeDialog watcher;

    EnableButtonTask(SubscribeDialog watcher) {
        this.watcher = watcher;
    }

    @Override
    public final void run() {
        SubscribeDialog watcher = this.watcher;

        // Login is enabled only when every required field has non-blank text. Whitespace alone
        // counts as empty, as it does in validateField.
        boolean allFilled = true;
        for (EditText editText : watcher.requiredEdits) {
            if (editText.getText().toString().trim().isEmpty()) {
                allFilled = false;
                break;
            }
        }

        watcher.positiveButton.setEnabled(allFilled);
    }
}
