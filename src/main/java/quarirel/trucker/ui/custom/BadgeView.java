/*
 * Draws a red rounded count badge over a target view by changing the view tree. The constructor
 * styles this TextView, then attachToTarget swaps the target for a FrameLayout that holds the
 * target and, at its top-right, the badge. show and hide only toggle visibility, and dp converts
 * density-independent sizes to pixels for the current screen.
 */
package quarirel.trucker.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Small count badge drawn over the top-right corner of a target view. At construction the target
 * is moved into a new FrameLayout that takes its place (same index and layout params) in the
 * target's parent, and the badge is added to that frame above it. The badge starts hidden: set
 * the count with setText and call show().
 */
public class BadgeView extends TextView {

    private final View target;
    /**
     * Stays null when the target is null or has no parent yet; the badge is then never added to
     * any layout, and show changes only its own visibility.
     */
    private FrameLayout container;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;

        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(20));
        setMinHeight(dp(20));
        setPadding(dp(6), 0, dp(6), 0);

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // The radius is half of the 20dp minimum height, so a one-digit badge is a circle and
        // longer counts become a pill.
        background.setCornerRadius(dp(10));
        setBackground(background);

        // A Button is raised by its state animator from API 21 on, which would draw it above a
        // later sibling; the badge is lifted higher so it stays on top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(dp(8));
        }

        setVisibility(View.GONE);

        if (target != null) {
            attachToTarget(context);
        }
    }

    private void attachToTarget(Context context) {
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent == null) {
            return;
        }

        // The frame takes the target's slot and its layout params, so the parent lays it out
        // exactly where the target was.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        // The target must leave its parent first, because a view can have only one parent and
        // adding it to the frame while it is still attached would throw.
        parent.removeView(target);

        container = new FrameLayout(context);
        parent.addView(container, index, params);

        // MATCH_PARENT makes the target fill the frame, and the frame takes the target's old size
        // from the reused params.
        container.addView(target, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.RIGHT);
        // Insets the badge 4dp from the frame's top and right edges.
        badgeParams.setMargins(0, dp(4), dp(4), 0);
        container.addView(this, badgeParams);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * The result is truncated to an int, so on a 1.5 density screen dp(6) gives 9 px and dp(20)
     * gives 30 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
