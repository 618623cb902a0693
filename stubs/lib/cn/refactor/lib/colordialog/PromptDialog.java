/*
 * Stand-in for ColorDialog's PromptDialog (cn.refactor.lib.colordialog), which is not served.
 * It holds only the members the app calls: a plain dialog with a title, a text and one button.
 */
package cn.refactor.lib.colordialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends Dialog {
    public static final int DIALOG_TYPE_INFO = 0;

    private final TextView titleView;
    private final TextView contentView;
    private final Button positiveButton;
    /**
     * Stored only: nothing in this stub reads the type, so every dialog looks alike, whereas
     * ColorDialog styles its header by type.
     */
    private int dialogType = DIALOG_TYPE_INFO;
    /**
     * Also only stored; this stub shows and dismisses with no animation.
     */
    private boolean animationEnable;

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    public PromptDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        titleView = new TextView(context);
        contentView = new TextView(context);
        positiveButton = new Button(context);
        root.addView(titleView);
        root.addView(contentView);
        root.addView(positiveButton);
        setContentView(root);
    }

    public PromptDialog setDialogType(int type) {
        dialogType = type;
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        animationEnable = enable;
        return this;
    }

    public PromptDialog setTitleText(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    public PromptDialog setContentText(CharSequence content) {
        contentView.setText(content);
        return this;
    }

    public PromptDialog setPositiveListener(CharSequence text, final OnPositiveListener listener) {
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(PromptDialog.this);
            }
        });
        return this;
    }
}
