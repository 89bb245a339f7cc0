/*
 * Wraps a platform dialog in an untitled, undimmed, transparent-background window whose content
 * comes from a layout id or a ready view, optionally stretched to fill the screen. When blur is
 * on, showing the dialog makes the host activity's image view with id blur visible and fills it
 * with a blurred snapshot of that view's parent, and dismissing clears and hides it again. Static
 * factories build one- or two-button message dialogs on the dialog_default layout and route button
 * clicks to listeners that receive the dialog itself. Dismissing drops the activity reference, so
 * showing the same instance again skips the blur because the lookup fails inside its try.
 */
package ru.elraria.toptriptip.russia.utils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import ru.elraria.toptriptip.russia.R;

public class AppDialog extends Dialog {
    private int resLayoutId;
    private boolean fullscreen;
    private boolean blur;
    private Activity ui;
    private View content;

    /**
     * Defaults to a fullscreen dialog without blur.
     */
    public AppDialog(Activity ui, int resLayoutId) {
        this(ui, resLayoutId, true, false);
    }

    /**
     * Uses the given view as content; resLayoutId stays 0 and is not inflated because onCreate
     * prefers a non-null content view.
     */
    public AppDialog(Activity ui, View resLayout,
                     boolean fullscreen, boolean blur) {

        super(ui, R.style.AppDialog);
        this.ui = ui;
        content = resLayout;
        this.fullscreen = fullscreen;
        this.blur = blur;
    }

    public AppDialog(Activity ui, int resLayoutId,
                     boolean fullscreen, boolean blur) {
        super(ui, R.style.AppDialog);
        this.ui = ui;
        this.resLayoutId = resLayoutId;
        this.fullscreen = fullscreen;
        this.blur = blur;
        this.content = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView below, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Dimming is cleared and the background made transparent so only the layout's own drawing
        // shows; with blur on, the blurred snapshot appears behind it instead of a gray veil.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(content == null) setContentView(resLayoutId);
        else setContentView(content);
        // Without fullscreen the window keeps the size that the style and content give it.
        if(fullscreen) getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Posts show() to a Handler tied to the calling thread's looper, so this must run on a thread
     * with a looper, normally the main thread; e.g. showDelayed(500) shows the dialog half a
     * second later.
     */
    public void showDelayed(long time) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                show();
            }
        }, time);
    }

    @Override
    public void show() {
        // The blur view is made visible before its parent is snapshotted; any failure, such as the
        // activity having no view with id blur, is only logged and the dialog stays shown.
        super.show();
        if (blur) {
            try {
                ImageView blur = ui.findViewById(R.id.blur);
                blur.setVisibility(View.VISIBLE);
                View root = (View) blur.getParent();
                Bitmap blurBmp = Utils.getBlurForView(root);
                blur.setImageBitmap(blurBmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void dismiss() {
        // If super.dismiss() throws, the blur view is left as it is, ui is kept and the exception
        // is otherwise swallowed.
        try {
            super.dismiss();
            try {
                ImageView blur = ui.findViewById(R.id.blur);
                // Releasing the bitmap and hiding the view undoes what show() set up.
                blur.setImageBitmap(null);
                blur.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dropping the activity reference stops the dialog from holding the activity after
            // dismissal.
            ui = null;
        } catch (Exception exc) {
            exc.fillInStackTrace();
        }
    }

    /**
     * Views are bound in onCreate, that is on first show, not when this method returns; a null
     * title hides the title view, and the listeners must dismiss the dialog themselves if needed.
     */
    public static AppDialog createSimple2BtnDialog(final Activity ui,
             final String title, final String message,
             final String first, final DialogBtnOnClickListener onFirstPressed,
             final String second, final DialogBtnOnClickListener onSecondPressed) {

        return new AppDialog(ui, R.layout.dialog_default) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                if (title == null) {
                    findViewById(R.id.title).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.title)).setText(title);
                }
                ((TextView) findViewById(R.id.message)).setText(message);

                // Captured so the click listeners can pass the dialog, since this inside them
                // would be the listener.
                final AppDialog dialog = this;
                ((TextView) findViewById(R.id.first)).setText(first);
                findViewById(R.id.first).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFirstPressed.onClick(dialog, view);
                    }
                });

                ((TextView) findViewById(R.id.second)).setText(second);
                findViewById(R.id.second).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSecondPressed.onClick(dialog, view);
                    }
                });
            }
        };
    }

    /**
     * Works like the two-button dialog, but the first button is made INVISIBLE rather than GONE,
     * so it still takes up its space and the single button keeps the second button's position.
     */
    public static AppDialog createSimple1BtnDialog(final Activity ui,
                         final String title, final String message,
                         final String btnText,
                         final DialogBtnOnClickListener onBtnPressed) {

        return new AppDialog(ui, R.layout.dialog_default) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                if (title == null) {
                    findViewById(R.id.title).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.title)).setText(title);
                }
                ((TextView) findViewById(R.id.message)).setText(message);

                //first button
                findViewById(R.id.first).setVisibility(View.INVISIBLE);

                //second button
                final AppDialog dialog = this;
                ((TextView) findViewById(R.id.second)).setText(btnText);
                findViewById(R.id.second).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBtnPressed.onClick(dialog, view);
                    }
                });
            }
        };
    }

    /**
     * Receives the dialog so the handler can dismiss it, along with the clicked view.
     */
    public interface DialogBtnOnClickListener {
        public void onClick(AppDialog dialog, View view);
    }
}
