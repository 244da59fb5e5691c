/*
 * A dialog that asks for one line of text and shows a title, icon, prompt message and button label
 * chosen by the caller. It passes the entered text back through ReadyListener. The constructors
 * only store their arguments and pick the icon; the views are built later in onCreate. The OK
 * button's listener reports the edit field's current contents together with the stored title, then
 * dismisses the dialog.
 */
package com.appspot.dranoto.GPSMap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

public class DialogEditText extends Dialog {

    private EditText etName;
    private Context context;
    private String name;
    private ReadyListener readyListener;
    private Drawable mDrawable = null;
    private String message;
    private String title;
    private String buttonText;

    public DialogEditText(Context context, String name, Integer flag, String title, String message, String buttonText,
            ReadyListener readyListener) {
        super(context);
        this.name = name;
        this.context = context;
        this.readyListener = readyListener;
        // The icon is looked up from the flag number through MainMap.findMarkerImage, while the
        // other two constructors load a fixed drawable.
        mDrawable = MainMap.findMarkerImage(flag);
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    // shows the blue arrow image
    public DialogEditText(Context context, String name, String title, String message, String buttonText,
            ReadyListener readyListener) {
        super(context);
        this.name = name;
        this.context = context;
        this.readyListener = readyListener;
        mDrawable = context.getResources().getDrawable(R.drawable.blue_arrow_25);
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    // used for track names, shows the tracks icon
    public DialogEditText(Context context, String name, String title, String message, String buttonText,
            ReadyListener readyListener, boolean trackIcon) {
        super(context);
        this.name = name;
        this.context = context;
        this.readyListener = readyListener;
        mDrawable = context.getResources().getDrawable(R.drawable.status_tracks);
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_text);

        setTitle(title);
        Button buttonOK = (Button) findViewById(R.id.button_ok);
        buttonOK.setText(buttonText);
        buttonOK.setOnClickListener(new OKListener());

        etName = (EditText) findViewById(R.id.edit_text);
        etName.setText(name);
        // name must be non-null here because equals is called on it. An empty name leaves the
        // field blank and shows the search hint instead.
        if (name.equals("")) {
            etName.setHint(context.getString(R.string.search_hint));
        }

        ImageView iv = (ImageView) findViewById(R.id.search_image);
        iv.setImageDrawable(mDrawable);

        TextView message = (TextView) findViewById(R.id.message_text_bottom);
        message.setText(this.message);
    }

    private class OKListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The title goes back with the text, which lets one listener serve several of these
            // dialogs and tell them apart. ready runs before dismiss, so the listener is called
            // while the dialog is still showing.
            readyListener.ready(String.valueOf(etName.getText()), title);
            dismiss();
        }
    }

    /**
     * Callback that receives the typed text and the dialog's title when OK is pressed.
     */
    public interface ReadyListener {
        public void ready(String name, String title);
    }
}
