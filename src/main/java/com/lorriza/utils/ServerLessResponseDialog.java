/*
 * Shows a dialog with no title bar that displays a message passed in by the caller, with one OK
 * control that dismisses it. The constructor stores the message and context. onCreate builds the
 * window, sizes it to 90 percent of the screen width through getWidth, and fills in the text view.
 */
package com.lorriza.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorriza.R;

public class ServerLessResponseDialog extends Dialog {
    public Context mContext;
    private TextView tvOk,tvResponseMessage;
    private String responseMessage;

    public ServerLessResponseDialog(Context context, String message) {
        super(context);
        this.mContext=context;
        this.responseMessage=message;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setContentView(R.layout.dialog_serverless_reponse);
        setCanceledOnTouchOutside(false);
        // The integer division runs first, so a 1080-pixel-wide screen gives 1080 / 100 * 90 =
        // 900, not 972.
        getWindow().setLayout(getWidth() / 100 * 90, WindowManager.LayoutParams.WRAP_CONTENT);
        tvOk = findViewById(R.id.tvOk);
        tvResponseMessage = findViewById(R.id.tvMessage);
        tvResponseMessage.setText(responseMessage);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Reads the full display width in pixels through the WindowManager of the stored context.
     */
    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        windowmanager.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        return width;
    }

    public interface onDialogClickListener {

    }
}
