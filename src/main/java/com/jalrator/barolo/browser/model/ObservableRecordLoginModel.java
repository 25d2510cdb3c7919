/*
 * Holds one login model and notifies a listener each time it is replaced through setModel.
 */
package com.jalrator.barolo.browser.model;

public class ObservableRecordLoginModel {

    // The login model.
    public RecordLoginModel model = null;

    // Listener notified when the model changes.
    private ChangedDataListener listener;

    public ObservableRecordLoginModel(ChangedDataListener listener) {
        this.listener = listener;
    }

  /**
   * The listener is called without a null check, so the constructor argument must be non-null;
   * assigning the model field directly does not notify.
   */
  public final void setModel(RecordLoginModel model) {
        this.model = model;
        this.listener.onDataChanged();
    }

    public interface ChangedDataListener {
        void onDataChanged();
    }
}
