/*
 * Shows one onboarding page. The constructor inflates a layout with a background image, a title
 * and a body text into this frame and looks up the three views. setPage then fills those views
 * from resource ids.
 */
package com.selnevio.kahuna.atv.utils;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selnevio.kahuna.R;

public class OnboardingContentView extends FrameLayout {
    private ImageView background;
    private TextView title;
    private TextView text;

    public OnboardingContentView(Context context) {
        super(context);

        inflate(context, R.layout.onboarding_content_view, this);
        background = (ImageView) findViewById(R.id.onboarding_background_image);
        title = (TextView) findViewById(R.id.title);
        text = (TextView) findViewById(R.id.text);
    }

    public void setPage(int backgroundImage, int titleText, int baseText) {
        background.setImageResource(backgroundImage);
        // An alpha of 70 out of 255 draws the background at roughly 27% opacity, and it is
        // reapplied on every page set.
        background.setImageAlpha(70);
        title.setText(titleText);
        text.setText(baseText);
    }
}
