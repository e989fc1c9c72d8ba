/*
 * Stand-in for the FancyGifDialog library, which no registry here serves: a plain dialog with an
 * image, a title, a message and two coloured buttons. Each button calls its listener and closes
 * the dialog.
 */
package com.shashank.sony.fancygifdialoglib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FancyGifDialog {

    public static class Builder {

        private final Activity activity;
        private String title, message, positiveText, negativeText, positiveColor, negativeColor;
        private int gifResource;
        private boolean cancellable;
        private FancyGifDialogListener positiveListener, negativeListener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveBtnText(String text) {
            positiveText = text;
            return this;
        }

        public Builder setNegativeBtnText(String text) {
            negativeText = text;
            return this;
        }

        public Builder setPositiveBtnBackground(String color) {
            positiveColor = color;
            return this;
        }

        public Builder setNegativeBtnBackground(String color) {
            negativeColor = color;
            return this;
        }

        public Builder setGifResource(int resource) {
            gifResource = resource;
            return this;
        }

        public Builder isCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public Builder OnPositiveClicked(FancyGifDialogListener listener) {
            positiveListener = listener;
            return this;
        }

        public Builder OnNegativeClicked(FancyGifDialogListener listener) {
            negativeListener = listener;
            return this;
        }

        public FancyGifDialog build() {
            Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(cancellable);
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            ImageView image = new ImageView(activity);
            // setImageResource draws a GIF resource as a still image in a plain ImageView, unlike
            // the library, which plays the GIF.
            image.setImageResource(gifResource);
            layout.addView(image);
            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextSize(20);
            layout.addView(titleView);
            TextView messageView = new TextView(activity);
            messageView.setText(message);
            layout.addView(messageView);
            layout.addView(button(dialog, positiveText, positiveColor, positiveListener));
            layout.addView(button(dialog, negativeText, negativeColor, negativeListener));
            dialog.setContentView(layout);
            dialog.show();
            return new FancyGifDialog();
        }

        private Button button(final Dialog dialog, String text, String color, final FancyGifDialogListener listener) {
            Button button = new Button(activity);
            button.setText(text);
            button.setTextColor(Color.WHITE);
            button.setBackgroundColor(Color.parseColor(color));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.OnClick();
                    }
                    dialog.dismiss();
                }
            });
            return button;
        }
    }
}
