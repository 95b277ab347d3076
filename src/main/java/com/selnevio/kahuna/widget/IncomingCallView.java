/*
 * Incoming-call widget where the user drags the accept icon right or the decline icon left onto a
 * target. After the first layout it records the start and target x positions of both icons.
 * touchResults returns a Single that, on subscription, installs touch listeners on both icons.
 * Each listener moves its icon with the finger and clamps it between start and target. Releasing
 * at the target emits true for accept or false for decline; releasing anywhere else animates the
 * icon back and restores the hidden controls. The positions must be measured before touches
 * arrive, because every clamp compares against them.
 */
package com.selnevio.kahuna.widget;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.selnevio.kahuna.R;
import com.selnevio.kahuna.databinding.ViewIncomingCallBinding;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

public class IncomingCallView extends FrameLayout {

    /**
     * Each *_touch_x holds the offset between the icon's x and the finger's raw x at ACTION_DOWN.
     * Adding it to later raw x values keeps the icon at the same place under the finger.
     */
    private float accept_touch_x;
    private float accept_initial_x;
    private float accept_target_x;
    private float decline_touch_x;
    private float decline_initial_x;
    private float decline_target_x;

    /**
     * Reused output arrays for getLocationOnScreen, where index 0 is x.
     */
    int[] accept_target_position = new int[2];
    int[] accept_icon_position = new int[2];

    private ViewIncomingCallBinding viewBinding;

    public IncomingCallView(Context context, AttributeSet attrs) {
        super(context, attrs);

        viewBinding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.view_incoming_call, this, true);

        // A one-shot listener: it removes itself after the first layout pass, so the recorded
        // positions are not refreshed on later layouts.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Accept positions are taken in screen coordinates, while the decline positions
                // below come from getX, which is relative to the parent.
                viewBinding.acceptIcon.getLocationOnScreen(accept_icon_position);
                viewBinding.acceptIconTarget.getLocationOnScreen(accept_target_position);
                accept_initial_x = accept_icon_position[0];
                accept_target_x = accept_target_position[0];

                decline_initial_x = viewBinding.declineIcon.getX();
                decline_target_x = viewBinding.declineIconTarget.getX();

                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * A null uri shows the default avatar drawable instead of loading an image.
     */
    public void setContactDetails(String name, Uri uri) {
        viewBinding.callingContact.setText(name);

        if (uri != null) {
            viewBinding.contactAvatar.setImageURI(uri);
        } else {
            viewBinding.contactAvatar.setImageResource(R.drawable.ic_avatar_default_square);
        }
    }

    /**
     * The listeners are installed only when the Single is subscribed, and each subscription
     * replaces the previous ones. Until a drag completes at a target, the Single does not emit.
     */
    public Single<Boolean> touchResults() {

        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> result) throws Exception {
                viewBinding.acceptIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getActionMasked();

                        switch (action) {

                            case MotionEvent.ACTION_DOWN:

                                // For example, an initial x of 100 with the finger at raw x 130
                                // gives an offset of -30. Moving the finger to 180 then places the
                                // icon at 150.
                                accept_touch_x = accept_initial_x - event.getRawX();
                                viewBinding.acceptIconTarget.setVisibility(View.VISIBLE);
                                viewBinding.declineButtonLayout.setVisibility(View.INVISIBLE);

                                break;

                            case MotionEvent.ACTION_MOVE:

                                float moveTo = event.getRawX() + accept_touch_x;

                                // At or past the target, the icon snaps there and grows to 1.2×.
                                // At or left of the start, it stays at the start. Between the two,
                                // it follows the finger. A zero duration makes each step
                                // immediate.
                                if (moveTo >= accept_target_x) {
                                    v.animate()
                                            .x(accept_target_x)
                                            .scaleX(1.2f)
                                            .scaleY(1.2f)
                                            .setDuration(0)
                                            .start();
                                }
                                else if (accept_initial_x >= moveTo) {
                                    v.animate()
                                            .x(accept_initial_x)
                                            .scaleX(1f)
                                            .scaleY(1f)
                                            .setDuration(0)
                                            .start();
                                }
                                else {
                                    v.animate()
                                            .x(event.getRawX() + accept_touch_x)
                                            .scaleX(1f)
                                            .scaleY(1f)
                                            .setDuration(0)
                                            .start();
                                }
                                break;

                            case MotionEvent.ACTION_UP:

                                float release = event.getRawX() + accept_touch_x;

                                // The release position is computed from the UP event's own raw x.
                                // Anything short of the target animates back over 100 ms and shows
                                // the decline controls again.
                                if (release >= accept_target_x) {
                                    result.onSuccess(true);
                                } else {
                                    v.animate()
                                            .x(accept_initial_x)
                                            .setDuration(100)
                                            .start();
                                    viewBinding.acceptIconTarget.setVisibility(View.INVISIBLE);
                                    viewBinding.declineButtonLayout.setVisibility(View.VISIBLE);
                                }
                                break;
                        }
                        // Returning true consumes the event, so this view keeps receiving the MOVE
                        // and UP events of the gesture.
                        return true;
                    }
                });

                viewBinding.declineIcon.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getActionMasked();

                        switch (action) {

                            case MotionEvent.ACTION_DOWN:

                                // The offset is based on the icon's current getX rather than
                                // decline_initial_x.
                                decline_touch_x = v.getX() - event.getRawX();
                                viewBinding.redArrow.setVisibility(View.VISIBLE);
                                viewBinding.declineIconTarget.setVisibility(View.VISIBLE);
                                viewBinding.acceptButtonLayout.setVisibility(View.INVISIBLE);
                                viewBinding.acceptIcon.setVisibility(View.INVISIBLE);


                                break;

                            case MotionEvent.ACTION_MOVE:

                                float moveTo = event.getRawX() + decline_touch_x;

                                // This mirrors the accept logic for a leftward drag. Anything
                                // right of the start clamps to the start, and anything at or left
                                // of the target snaps to the target and grows to 1.2×.
                                if (moveTo >= decline_initial_x) {
                                    v.animate()
                                            .x(decline_initial_x)
                                            .scaleX(1f)
                                            .scaleY(1f)
                                            .setDuration(0)
                                            .start();
                                }
                                else if (decline_target_x >= moveTo) {
                                    v.animate()
                                            .x(decline_target_x)
                                            .scaleX(1.2f)
                                            .scaleY(1.2f)
                                            .setDuration(0)
                                            .start();
                                }
                                else {
                                    v.animate()
                                            .x(event.getRawX() + decline_touch_x)
                                            .scaleX(1f)
                                            .scaleY(1f)
                                            .setDuration(0)
                                            .start();
                                }
                                break;

                            case MotionEvent.ACTION_UP:

                                float release = event.getRawX() + decline_touch_x;

                                // A release at or left of the target emits false. Anything else
                                // restores the start position and every view hidden at
                                // ACTION_DOWN.
                                if (decline_target_x >= release) {
                                    result.onSuccess(false);
                                } else {
                                    v.animate()
                                            .x(decline_initial_x)
                                            .setDuration(100)
                                            .start();
                                    viewBinding.declineIconTarget.setVisibility(View.INVISIBLE);
                                    viewBinding.redArrow.setVisibility(View.INVISIBLE);
                                    viewBinding.acceptButtonLayout.setVisibility(View.VISIBLE);
                                    viewBinding.acceptIcon.setVisibility(View.VISIBLE);

                                }
                                break;
                        }
                        return true;
                    }
                });
            }
        });
    }
}
