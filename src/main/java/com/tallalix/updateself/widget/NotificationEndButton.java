/*
 * A Notification.Builder subclass copies the title, the text and the app icon into a custom
 * RemoteViews layout that adds a button with its own label and PendingIntent. build() and
 * getNotification() attach that layout as the content view before delegating. Layout, view and
 * resource ids are looked up by name through CPResourceUtil at runtime. Priority and color are
 * passed to the system only above given API levels. Every setter returns this typed Builder so
 * that calls can be chained.
 */
package com.tallalix.updateself.widget;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.widget.RemoteViews;

import com.tallalix.updateself.util.CPResourceUtil;
import com.tallalix.updateself.util.RClassUtils;

public class NotificationEndButton {

    public static class Builder extends Notification.Builder {
        private Context mContext;
        private RemoteViews mRemoteViews;
        private int mColor = Color.TRANSPARENT;

        public Builder(Context context) {
            super(context);
            mContext = context;
            // The layout id is resolved by name rather than through a compile-time R constant.
            mRemoteViews = new RemoteViews(context.getPackageName(), CPResourceUtil.getLayoutId(mContext, "updateself_notification_endbutton"));
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            mRemoteViews.setTextViewText(CPResourceUtil.getId(mContext, "title"), title);
            super.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setContentText(CharSequence text) {
            mRemoteViews.setTextViewText(CPResourceUtil.getId(mContext, "text"), text);
            super.setContentText(text);
            return this;
        }

        @Override
        public Builder setSmallIcon(int icon) {
            // The layout's icon view gets the application icon, while the icon argument goes to
            // the system small icon.
            mRemoteViews.setImageViewResource(android.R.id.icon, mContext.getApplicationInfo().icon);
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public Builder setContentIntent(PendingIntent intent) {
            super.setContentIntent(intent);
            return this;
        }

        @Override
        public Builder setPriority(int pri) {
            // Priority is forwarded only above JELLY_BEAN. Below that the call is dropped, but
            // chaining still works.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                super.setPriority(pri);
            }
            return this;
        }

        @Override
        public Builder setTicker(CharSequence tickerText) {
            super.setTicker(tickerText);
            return this;
        }

        /**
         * The button exists only in the custom layout, under the view id named "button".
         */
        public Builder setButtonText(CharSequence text) {
            mRemoteViews.setTextViewText(CPResourceUtil.getId(mContext, "button"), text);
            return this;
        }

        public Builder setButtonIntent(PendingIntent intent) {
            mRemoteViews.setOnClickPendingIntent(CPResourceUtil.getId(mContext, "button"), intent);
            return this;
        }

        @Override
        public Builder setColor(int argb) {
            mColor = argb;
            // The color is always stored in mColor but is passed to the system only above
            // LOLLIPOP.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                super.setColor(argb);
            }
            return this;
        }

        @Override
        public Notification build() {
            // The RemoteViews is attached at build time, so every setter called before build is
            // included.
            setContent(mRemoteViews);
            return super.build();
        }

        @Override
        public Notification getNotification() {
            setContent(mRemoteViews);
            return super.getNotification();
        }

        /**
         * Gives the layout icon a background, a tint from resolveColor and equal padding on all
         * sides. setDrawableTint needs a newer API, hence the NewApi suppression.
         */
        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        private void applyLargeIconBackground(RemoteViews contentView) {
            contentView.setInt(android.R.id.icon,
                    "setBackgroundResource",
                    CPResourceUtil.getDrawableId(mContext, "notification_icon_legacy_bg"));

            contentView.setDrawableTint(android.R.id.icon, true,
                    resolveColor(),
                    PorterDuff.Mode.SRC_ATOP);

            // Used when the internal dimen lookup throws. The value is then used as a dimension
            // resource id.
            int margin = 11;
            try {
                margin = RClassUtils.getDimenByName("com.android.internal", "notification_large_icon_circle_padding");
            } catch (Exception e) {
            }

            int padding = mContext.getResources().getDimensionPixelSize(margin);
            contentView.setViewPadding(android.R.id.icon, padding, padding,
                    padding, padding);
        }

        /**
         * Looks up the internal notification_icon_bg_color resource. If that lookup throws, it
         * falls back to the app's own resource of the same name, and the color is read from
         * whichever id was found.
         */
        private int resolveColor() {
            int color = Color.TRANSPARENT;
            mColor = Color.TRANSPARENT;
            if (mColor == Color.TRANSPARENT) {
                int notifColorId;
                try {
                    notifColorId = RClassUtils.getColorByName("com.android.internal", "notification_icon_bg_color");
                } catch (Exception e) {
                    notifColorId = CPResourceUtil.getColorId(mContext, "notification_icon_bg_color");
                }
                color = mContext.getResources().getColor(notifColorId);
            } else {
                color = mColor;
            }
            return color;
        }
    }
}
