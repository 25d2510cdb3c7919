/*
 * Runs a pluggable security calculation over a list of records and passes its result straight to a
 * pluggable renderer. Both the calculator and the renderer run in turn on whichever thread
 * executes run, so a renderer that touches views needs that to be the main thread. The result type
 * carries the issue and ignored counts plus the items to show.
 */
package com.jalrator.barolo.securitycenter;

import com.jalrator.barolo.localdb.model.LocalRecord;
import com.jalrator.barolo.records.model.RecordParent;

import java.util.List;

public class SecurityAdapterRunnable implements Runnable {

    //region Variables
    private List<LocalRecord> records;
    private SecurityCalculator calculator;
    private SecurityItemsRender render;
    //endregion

    //region Constructor
    public SecurityAdapterRunnable(List<LocalRecord> allRecords, SecurityCalculator calculator, SecurityItemsRender render) {
        this.records = allRecords;
        this.calculator = calculator;
        this.render = render;
    }
    //endregion

    //region Runnable Implementation
    @Override
    public void run() {
        // The full record list goes to the calculator unfiltered; any filtering is left to the
        // calculator.
        SecurityAdapterRunnableProcessLogicResult result = this.calculator.calculate(records);

        // The render step runs only after calculate returns; an exception there stops the run
        // before rendering.
        render.render(result);
    }
    //endregion

    //region Helper Types
    public static class SecurityAdapterRunnableProcessLogicResult {
        /**
         * Public mutable fields filled by the calculator; nothing here sets defaults beyond Java's
         * false, 0 and null.
         */
        public boolean        hasIgnored;
        public int            issueCount;
        public int            ignoredCount;
        public List<RecordParent> items;
    }
    //endregion

    //region Interfaces
    public interface SecurityCalculator {
        SecurityAdapterRunnableProcessLogicResult calculate(final List<LocalRecord> allRecords);
    }

    public interface SecurityItemsRender {
        void render(SecurityAdapterRunnableProcessLogicResult result);
    }
    //endregion
}
