/*
 * Declares callback types for local type operations; the by-ID and delete callbacks pair success
 * with a failure that carries an error message, while OnGetAllTypesCallback and OnSaveTypeCallback
 * declare no methods.
 */
package com.jalrator.barolo.localdb.repo;

import com.jalrator.barolo.localdb.model.LocalType;

public interface ILocalTypeRepo {
    interface OnGetAllTypesCallback {
    }

    interface OnGetTypeByIdCallback {
        void onTypeLoaded(LocalType type);

        void onTypeLoadFailed(String errorMessage);
    }

    interface OnSaveTypeCallback {
    }

    interface OnSaveAllTypesCallback {
        void onAllTypesSaved();
    }

    interface OnDeleteTypeCallback {
        void onTypeDeleted();

        void onTypeDeleteFailed(String errorMessage);
    }
}
