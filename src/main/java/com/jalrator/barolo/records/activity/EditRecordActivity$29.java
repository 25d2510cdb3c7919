package com.jalrator.barolo.records.activity;

import com.jalrator.barolo.localdb.repo.ILocalRecordRepo;
import com.jalrator.barolo.records.model.cloud.Attachment;
import com.jalrator.barolo.util.LogUtil;
import com.jalrator.barolo.util.Util;

public final class EditRecordActivity$29 implements ILocalRecordRepo.OnSaveRecordCallback {
    final EditRecordActivity activity;
    final Attachment attachment;

    public EditRecordActivity$29(EditRecordActivity activity, Attachment attachment) {
        this.activity = activity;
        this.attachment = attachment;
    }

    @Override
    public final void onRecordSaved() {
        Util.deleteAttachmentIfEnabled(attachment);
        Util.startSync(activity, false, false);
    }

    @Override
    public final void onRecordSaveFailed(String error) {
        LogUtil.logDebug(error);
    }
}
