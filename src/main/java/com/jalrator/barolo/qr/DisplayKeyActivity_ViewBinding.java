/*
 * Binds the seven view fields of DisplayKeyActivity to views looked up by id under a source view,
 * and clears them again in unbind.
 */
package com.jalrator.barolo.qr;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.jalrator.barolo.R;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatButton;
import com.jalrator.barolo.util.helper.widget.CustomAppCompatTextView;
import com.jalrator.barolo.util.helper.widget.TitleTextView;

public class DisplayKeyActivity_ViewBinding implements Unbinder {

    private DisplayKeyActivity target;

    /**
     * Each lookup is required: Butter Knife throws when the id is missing or the view has another
     * type, and names the field in the message.
     */
    public DisplayKeyActivity_ViewBinding(DisplayKeyActivity target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'",
                Toolbar.class);
        target.mTitleTextView = Utils.findRequiredViewAsType(source, R.id.title_text_view,
                "field 'mTitleTextView'", TitleTextView.class);
        target.mQRCodeView = Utils.findRequiredViewAsType(source, R.id.qrcode_view, "field 'mQRCodeView'",
                AppCompatImageView.class);
        target.mQRCodeBtn = Utils.findRequiredViewAsType(source, R.id.qrcode_view_btn, "field 'mQRCodeBtn'",
                CustomAppCompatButton.class);
        target.mQRCodeLoading = Utils.findRequiredViewAsType(source, R.id.qrcode_loading,
                "field 'mQRCodeLoading'", ProgressBar.class);
        target.mMoreInfoBtn = Utils.findRequiredViewAsType(source, R.id.display_key_more_info_btn,
                "field 'mMoreInfoBtn'", CustomAppCompatTextView.class);
        target.mUsername = Utils.findRequiredViewAsType(source, R.id.display_key_username,
                "field 'mUsername'", TitleTextView.class);
    }

    @Override
    public void unbind() {
        DisplayKeyActivity target = this.target;
        // Unbinding works only once, because target is nulled before the fields are cleared, so a
        // second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling every field drops the activity's references to its views.
        target.mToolbar = null;
        target.mTitleTextView = null;
        target.mQRCodeView = null;
        target.mQRCodeBtn = null;
        target.mQRCodeLoading = null;
        target.mMoreInfoBtn = null;
        target.mUsername = null;
    }
}
