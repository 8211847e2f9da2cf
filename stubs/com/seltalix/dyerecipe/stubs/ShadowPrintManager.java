/*
 * Stand-in for the phone's print spooler, which Robolectric lacks (PrintManager.print does nothing there):
 * each print job handed to this PrintManager is kept, with its name, adapter and attributes as given.
 */
package com.seltalix.dyerecipe.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {

    public record Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    }

    private final List<Job> jobs = new ArrayList<>();

    /**
     * Returns null and skips the phone's Activity-context check; the phone returns the started
     * PrintJob.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        jobs.add(new Job(printJobName, documentAdapter, attributes));
        return null;
    }

    public List<Job> getJobs() {
        return jobs;
    }
}
