/*
 * Only OnSaveAllIconCallback declares a method, and LocalIconRepo.saveAllIcons calls it after
 * committing.
 */
package com.jalrator.barolo.localdb.repo;

/**
 * Callback interfaces for local icon operations.
 */
public interface ILocalIconRepo {
    interface OnGetAllIconsCallback {
    }

    interface OnGetIconByIdCallback {
    }

    interface OnSaveIconCallback {
    }

    interface OnSaveAllIconCallback {
        void onAllIconsSaved();
    }

    interface OnDeleteIconCallback {
    }
}
