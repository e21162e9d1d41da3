package com.xiao.hardware.a30.view.popupview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * A PopupWindow whose content is inflated from a layout with the builder's context, so a context
 * in the chosen language gives a popup in that language.
 */
public class CommonPopupWindow extends PopupWindow {

    private final Context mContext;
    private final float mBackGroundLevel;

    private CommonPopupWindow(Context context, View contentView, int width, int height, float backGroundLevel) {
        super(contentView, width, height);
        mContext = context;
        mBackGroundLevel = backGroundLevel;
        setOnDismissListener(() -> setWindowAlpha(1.0f));
    }

    @Override
    public void showAsDropDown(View anchor, int xoff, int yoff, int gravity) {
        super.showAsDropDown(anchor, xoff, yoff, gravity);
        setWindowAlpha(mBackGroundLevel);
    }

    /**
     * Dims the activity behind the popup; only a builder context that is the activity itself has
     * a window to dim.
     */
    private void setWindowAlpha(float alpha) {
        if (mContext instanceof Activity) {
            WindowManager.LayoutParams params = ((Activity) mContext).getWindow().getAttributes();
            params.alpha = alpha;
            ((Activity) mContext).getWindow().setAttributes(params);
        }
    }

    public static class Builder {
        private final Context mContext;
        private int mLayoutId;
        private float mBackGroundLevel = 1.0f;
        private int mWidth;
        private int mHeight;
        private boolean mOutsideTouchable;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setView(int layoutId) {
            mLayoutId = layoutId;
            return this;
        }

        /**
         * Alpha of the activity behind the popup while it shows, from 0 to 1; 1 leaves it as it
         * is.
         */
        public Builder setBackGroundLevel(float level) {
            mBackGroundLevel = level;
            return this;
        }

        public Builder setWidthAndHeight(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public Builder setOutsideTouchable(boolean touchable) {
            mOutsideTouchable = touchable;
            return this;
        }

        public CommonPopupWindow create() {
            View view = LayoutInflater.from(mContext).inflate(mLayoutId, null);
            CommonPopupWindow popupWindow = new CommonPopupWindow(mContext, view, mWidth, mHeight, mBackGroundLevel);
            // A background is needed for a touch outside the popup to dismiss it.
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(mOutsideTouchable);
            return popupWindow;
        }
    }
}
