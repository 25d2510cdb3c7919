/*
 * Declares the callback types that LocalGroupRepo reports through; OnGetAllGroupsCallback and
 * OnSaveGroupCallback declare no methods.
 */
package com.jalrator.barolo.localdb.repo;

import com.jalrator.barolo.localdb.model.LocalGroup;

public interface ILocalGroupRepo {
    interface OnGetAllGroupsCallback {
    }

    interface OnGetGroupByIdCallback {
        void onGroupLoaded(LocalGroup group);
    }

    interface OnSaveGroupCallback {
    }

    interface OnSaveAllGroupCallback {
        void onAllGroupsSaved();
    }

    /**
     * LocalGroupRepo.deleteGroup calls exactly one of these two.
     */
    interface OnDeleteGroupCallback {
        void onGroupDeleted();

        void onGroupNotFound();
    }
}
