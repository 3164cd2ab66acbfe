/*
 * Static helpers for cloning coin views: one copies size, image and scale from a template onto a
 * new view, and the other walks a context's wrapper chain to its Activity.
 */
package app.topics;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import kotlin.jvm.internal.Intrinsics;

public abstract class CoinViews {

    public static final void copyViewState(View source, View target) {

        // The clone takes the template's current laid-out size, so a template not yet measured
        // gives zero by zero.
        target.setLayoutParams(new ViewGroup.LayoutParams(source.getWidth(), source.getHeight()));
        if (source instanceof ImageView && target instanceof ImageView) {
            ImageView sourceImg = (ImageView) source;
            ImageView targetImg = (ImageView) target;
            // The same drawable object is handed to the clone.
            targetImg.setImageDrawable(sourceImg.getDrawable());
        }
        target.setScaleX(source.getScaleX());
        target.setScaleY(source.getScaleY());
    }

    public static final Activity findActivity(Context context) {
        Intrinsics.checkNotNullParameter(context, "<this>");

        if (context instanceof Activity) {
            return (Activity) context;

        } else {
            // One wrapper level is removed per recursive call until an Activity or a context that
            // is not a ContextWrapper is reached; the latter gives null.
            if (context instanceof ContextWrapper) {
                ContextWrapper wrapper = (ContextWrapper) context;
                Context baseContext = wrapper.getBaseContext();
                Intrinsics.checkNotNullExpressionValue(baseContext, "getBaseContext(...)");
                context = baseContext;

                return findActivity(context);

            } else {
                return null;
            }

        }

    }
}
